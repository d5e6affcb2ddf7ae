/*
 * Looks up the manifest label of one of the app's screens, found by its position in a string-array
 * resource of package-relative class names.
 */
package com.solrivio.nabimp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels
{
	/**
	 * The label of the screen at index in activity_000_classes, whose names are relative to the
	 * package. An index of -1 (the screen is not in the list) or a screen without its own label
	 * gives the app's name.
	 */
	static String getLabel(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length)
		{
			PackageManager pm = context.getPackageManager();
			try
			{
				// The full class name is the package name, a dot and the array entry; flag 0 asks
				// for no extra metadata.
				return pm.getActivityInfo(new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classNames[index]), 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Falls back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
