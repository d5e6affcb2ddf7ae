/*
 * loadBanner first offers the layout to the remembered helper through attachTo. Only when that
 * fails does it forget the helper, walk every helper in priority order and keep the first whose
 * loadInto succeeds.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts a banner into a screen's ad layout. The helper whose banner loaded is kept, and the next
 * screen gets that banner attached instead of a new load, until reset.
 */
final class AdManager {
    /**
     * Static, so it is shared across screens; null means no helper currently holds a loaded
     * banner.
     */
    private static AdHelperBase bannerHelper;

    private AdManager() {
    }

    /**
     * The banner helpers, highest priority first. None of this build's helpers is available, so
     * the layout stays empty.
     */
    private static List<AdHelperBase> getBannerHelpers() {
        List<AdHelperBase> helpers = new ArrayList<AdHelperBase>();
        helpers.add(new NoopBannerAd());
        Collections.sort(helpers, new Comparator<AdHelperBase>() {
            @Override
            public int compare(AdHelperBase a, AdHelperBase b) {
                // Descending order: priorities 5 and 2 give 2 - 5 = -3, so the helper with
                // priority 5 sorts first.
                return b.getPriority() - a.getPriority();
            }
        });
        return helpers;
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (bannerHelper != null && bannerHelper.attachTo(activity, adLayout)) {
            return;
        }
        // Cleared before the loop, so a helper that just failed to reattach is not kept when no
        // helper loads.
        bannerHelper = null;
        for (AdHelperBase helper : getBannerHelpers()) {
            // Position 0 puts the banner first in the layout; unavailable helpers are never asked
            // to load.
            if (helper.isAvailable() && helper.loadInto(activity, adLayout, 0)) {
                bannerHelper = helper;
                return;
            }
        }
    }

    /**
     * Makes the next loadBanner load a new banner.
     */
    static void reset() {
        bannerHelper = null;
    }
}
