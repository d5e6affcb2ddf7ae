package com.solrivio.nabimp3;

/**
 * Base for screens reached from a dashboard; it adds nothing to AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity
{

}
