package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Activity;
import android.content.Intent;

/** Starts an intent when run, for example after an interstitial ad. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
