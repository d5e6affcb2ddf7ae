package com.solrivio.nabimp3;

import android.app.Application;

/**
 * Base of AndromoApplication. No push service is part of this build, so it adds nothing to Application.
 */
public class AirBopApplication extends Application
{

}
