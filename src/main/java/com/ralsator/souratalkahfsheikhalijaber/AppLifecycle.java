package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Activity;
import android.content.Context;

public final class AppLifecycle {
    /**
     * A screen that stops may not come back, so unsaved cache changes are written now.
     */
    public static void onActivityStopped(Activity activity) {
        AudioCacheService.requestSave(activity, null);
    }

    /**
     * The application context, for the static helpers whose callers pass none. The process has
     * one application; the framework has no public getter for it.
     */
    static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
