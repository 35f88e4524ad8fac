package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not have: it loads and shows no ad, and
 * runs what waits for an interstitial at once.
 */
public final class AdLoader {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    public static void runAfterInterstitial(Activity activity, Runnable starter) {
        starter.run();
    }
}
