package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, installs its toolbar with an Up arrow
 * where the screen has somewhere to go back to, reports the toolbar colours once the subclass has
 * built its views, and gives ads a second, later chance to load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler();

    /**
     * Finds the screen that Up leads to: the first of getParentClassNamesArray() (class names
     * relative to the package) that is another existing class.
     */
    public static class ParentChecker {
        /** The style names how the app navigates; every style here reaches parents through Up. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParentClass() != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the window itself; the screens keep the theme's colours. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen's Up returns to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Receives the toolbar background and title colours; -1 when the theme gives none. */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /** Called a moment after the screen is created, for ads that may load late. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = new ContextThemeWrapper(this, themeResId);
            onToolbarSwatchReady(ThemeUtil.resolveColor(toolbarContext, R.attr.colorPrimary),
                    ThemeUtil.getPrimaryTextColor(toolbarContext.getTheme()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        handler.postDelayed(this::onDelayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu). Only screens with settings (hasPreferences)
     * keep the Preferences item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        if (!hasPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Class<?> parent = isDetailActivity() ? null : findParentClass();
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** The first listed screen that exists; none for a screen that is itself listed (a top-level one). */
    private Class<?> findParentClass() {
        Class<?> parent = null;
        for (String name : getParentClassNamesArray()) {
            String className = getPackageName() + "." + name;
            if (className.equals(getClass().getName())) {
                return null;
            }
            try {
                parent = parent != null ? parent : Class.forName(className);
            } catch (ClassNotFoundException e) {
                // not a screen of this app: try the next name
            }
        }
        return parent;
    }
}
