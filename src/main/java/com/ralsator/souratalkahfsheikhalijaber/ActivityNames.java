package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;

public final class ActivityNames {
    /** The screen named at index of activity_000_classes, "" for an index outside it. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
