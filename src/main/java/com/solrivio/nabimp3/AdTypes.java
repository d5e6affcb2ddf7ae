/*
 * Holds the integer codes that identify an ad network.
 */
package com.solrivio.nabimp3;

/**
 * Ad networks, as InterstitialHelperBase.getAdType reports them.
 */
final class AdTypes {
    static final int ADMOB = 1;

    private AdTypes() {
    }
}
