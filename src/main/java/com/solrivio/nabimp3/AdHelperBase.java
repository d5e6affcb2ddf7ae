/*
 * Abstract contract a banner source implements, so that AdManager can reuse a banner already
 * loaded through attachTo before falling back to a fresh loadInto.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad that fills a place in a screen's layout. AdManager asks the available helpers, highest
 * priority first.
 */
public abstract class AdHelperBase {
    protected abstract boolean isAvailable();

    /**
     * Larger values are tried earlier, because AdManager sorts in descending order.
     */
    protected abstract int getPriority();

    /**
     * Moves an ad this helper already loaded into view. Returns false when there is none.
     */
    protected abstract boolean attachTo(Activity act, View view);

    /**
     * Loads an ad into rootView at intoPosition. Returns false when nothing was loaded.
     */
    public abstract boolean loadInto(Activity activity, ViewGroup rootView, int intoPosition);
}
