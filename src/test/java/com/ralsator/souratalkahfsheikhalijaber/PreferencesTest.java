/*
 * Robolectric test that opens the settings screen from the podcast list's menu and checks two
 * things. Picking "Download first" in the play-mode list dialog updates the preference summary and
 * the stored play mode. Pressing the toolbar's up button finishes the screen, and its stop starts
 * AudioCacheService with the SAVE_CACHE action. The FeedServer and ServiceHost are made per test
 * instance and shut in tearDown. host.settle() after each user step delivers started service
 * intents and drains the main looper.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences screen as opened from the podcast list. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * start() also sets the JVM's http.proxyHost and http.proxyPort, which stop() clears again in
     * tearDown.
     */
    private final FeedServer feed = FeedServer.start();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        // close() destroys the services the host created and resets the broadcast manager and
        // playlist statics, so nothing carries into the next test.
        host.close();
        feed.stop();
    }

    @Test
    public void choosePlayModeThenGoUp() {
        Application app = RuntimeEnvironment.getApplication();
        Podcast27456 list = Robolectric.buildActivity(Podcast27456.class).setup().get();
        // Lets the services and looper work started by the list activity's setup finish before the
        // menu is used.
        host.settle();
        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        // clickMenuItem only records the startActivity call, so the test builds the preferences
        // activity itself from the recorded intent.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, open).setup();
        PodcastPreferences prefs = controller.get();
        assertEquals("Settings", prefs.getSupportActionBar().getTitle().toString());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
        assertEquals("Stream", mode.getSummary().toString());

        // The user taps the preference, then "Download first" in its dialog.
        fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // The list preference's dialog is found by the tag the preference library's fragment gives
        // it.
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 is the dialog's second entry; the summary and stored mode are only checked
        // after the looper has run the click's work.
        host.settle();
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD_FIRST, PodcastPreferences.getPlayMode(app));

        // Up: the toolbar's navigation button finishes the screen; its stop asks for a cache save.
        Toolbar toolbar = prefs.findViewById(R.id.toolbar);
        // Keeps the last ImageButton child, which is the toolbar's navigation button; without one,
        // up stays null and the click below throws.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        assertTrue(prefs.isFinishing());
        // Pause then stop, as the lifecycle requires; the save request is sent from this stop.
        controller.pause().stop();
        // Read straight from Robolectric's queue before settle(), because settle() takes every
        // started intent off that queue to deliver it.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.SAVE_CACHE", save.getAction());
        assertEquals(AudioCacheService.class.getName(), save.getComponent().getClassName());
        // Runs what the stop posted; the SAVE_CACHE intent was already taken off the queue above,
        // so it is not delivered here.
        host.settle();
    }
}
