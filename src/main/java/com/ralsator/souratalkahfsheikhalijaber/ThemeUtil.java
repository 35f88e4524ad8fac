/*
 * Static helpers that read values from Android themes. They resolve an attribute to a resource id,
 * build a derived theme, and read colors through obtainStyledAttributes with a fallback.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtil {
    /** The resource an attribute of the context's theme points to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references to the final value. resourceId is 0 when that value is
        // a literal such as a raw color, as well as when the attribute is not found.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style themeResId applied over it. */
    public static Resources.Theme createTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme first, so applyStyle with force true overrides only the
        // attributes that themeResId defines.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray is recycled right after one read. getColor returns the fallback when the
        // attribute is unset, so the primary text color then comes back as 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
