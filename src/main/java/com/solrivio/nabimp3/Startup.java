/*
 * Holds one static hook, initialize, whose only action is to reset AdManager.
 */
package com.solrivio.nabimp3;

/**
 * Work that runs once when the application starts.
 */
final class Startup
{
	private Startup()
	{
	}

	/**
	 * A new process starts with no ad helper chosen and no interstitial showing.
	 */
	static void initialize()
	{
		AdManager.reset();
	}
}
