/*
 * Asks the package manager for this app's own package info and returns the version name it holds.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo
{
	/**
	 * The version name from the package, or an empty string when the package cannot be read.
	 */
	static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
