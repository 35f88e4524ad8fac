package com.ralsator.souratalkahfsheikhalijaber;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    /**
     * Throws if this.a is null. The screen is only swapped, and the old one released, when it
     * differs from the current one. Message 1 is posted only if none is pending, so repeated calls
     * add no further messages.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a.a(d_3, b());
            PreferenceManager preferenceManager = this.a;
            boolean screenChanged = false;
            if (preferenceScreen != preferenceManager.c) {
                screenChanged = true;
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
            }

            if (screenChanged && preferenceScreen != null) {
                this.b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

        }

        // now we can reference preferences by their xml keys
        playModePreference = (ListPreference) b().c(PREF_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences != null)
        {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the summary on resume, because changes made while paused were not delivered to
        // the listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        Preference preference = a(key);
        // A key with no preference gives null, which fails instanceof, so keys for other settings
        // are ignored.
        if(preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.a(listPreference.f());
        }
    }
}
