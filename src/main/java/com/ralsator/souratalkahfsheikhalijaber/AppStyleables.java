package com.ralsator.souratalkahfsheikhalijaber;

/** Attribute arrays for the app's custom views, read with obtainStyledAttributes. */
public final class AppStyleables {
    public static final class Styleable {
        /** Index 0: the scrim drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};
    }
}
