/*
 * Hosts the preference screen: an activity with a toolbar and an up button that closes it, holding
 * PodcastPreferencesFragment. It also offers a static getter for the play mode that the fragment
 * edits in the default SharedPreferences.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when the key is absent. valueOf needs the stored string to be a PlayerMode
     * name, so the list preference's entry values must match the enum names.
     */
    public static PlayerMode getPlayMode(final Context context) {
        PlayerMode playerMode = PlayerMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPreferences != null)
        {
            String prefValue = sharedPreferences.getString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE, PlayerMode.STREAM.name());
            playerMode = PlayerMode.valueOf(prefValue);
        }
        return playerMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment into the container on every onCreate, including after
        // recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional. Without it, the activity's existing action bar, if any, is
        // configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Closes the screen on the up button. The super call still runs for every item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Each stop of this activity is reported to AppLifecycle after the framework's own
        // handling.
        AppLifecycle.onActivityStopped(this);
    }
}
