/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to the label of its selected entry. The play-mode summary is set on resume. While the
 * screen is visible, a listener on the default SharedPreferences, registered in onResume and
 * removed in onPause, refreshes the summary of whichever list preference changed.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * This key must match the XML key, and PodcastPreferences.getPlayMode reads the value under
     * it.
     */
    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    /**
     * addPreferencesFromResource throws if the preference manager is not set up yet. The screen is
     * only swapped, and the old one released, when it differs from the current one.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // now we can reference preferences by their xml keys
        playModePreference = (ListPreference) findPreference(PREF_DEFAULT_PLAY_MODE);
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
        // The summary is set here because the listener only reacts to changes made after it is
        // registered.
        playModePreference.setSummary(playModePreference.getEntry());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // findPreference gives null for keys that are not on this screen, and instanceof is false
        // for null, so those keys are ignored.
        Preference preference = findPreference(key);
        if(preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
