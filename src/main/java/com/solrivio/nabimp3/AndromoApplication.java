/*
 * Sets up the application process. attachBaseContext installs MultiDex before onCreate runs.
 * onCreate then stores the resources and application context in static fields, reads the shared
 * helper holder, runs Startup.initialize and then reads the service holder, in that order.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

@SuppressWarnings("all")
public class AndromoApplication extends AirBopApplication
{

	static Context appContext;

	private static Resources resources;

	private a bus;

	@Override
	protected void attachBaseContext (Context context)
	{
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		bus = a.a;

		resources=getResources();

		appContext = getApplicationContext();

		// reading the holders' instances makes their singletons get created at startup
		final SharedHolder androidHelper =
				SharedHolder.InstanceHolder.INSTANCE;

		Startup.initialize();

		final ServiceHolder services =
				ServiceHolder.Holder.INSTANCE;

	}

}
