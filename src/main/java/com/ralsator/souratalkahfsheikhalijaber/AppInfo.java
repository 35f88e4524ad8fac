package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;

public final class AppInfo {
    /** The string resource of the app's label, 0 if the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
