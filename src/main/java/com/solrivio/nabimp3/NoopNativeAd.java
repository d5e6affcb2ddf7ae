/*
 * Native-ad helper with no behaviour. It is unavailable at priority 0, and both attachTo and
 * loadInto return false, leaving the given views unchanged.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopNativeAd extends AdHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean attachTo(Activity act, View view) {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup rootView, int intoPosition) {
        return false;
    }
}
