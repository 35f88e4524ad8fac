/*
 * Opens each launcher activity in turn and checks the title in its toolbar. A feed server and a
 * ServiceHost are started for each test instance and closed in tearDown.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.support.v7.app.AppCompatActivity;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Both launcher screens open with their toolbar titles. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final FeedServer feed = FeedServer.start();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.close();
        feed.stop();
    }

    @Test
    public void launcherScreensShowTheirTitles() {
        assertEquals("Sourat Al Kahf", title(Audio222551.class));
        assertEquals("Podcast", title(Podcast27456.class));
    }

    private String title(Class<? extends AppCompatActivity> screen) {
        // setup() takes the activity through create to resume; the settle below lets its service
        // work finish before the title is read.
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity.getSupportActionBar().getTitle().toString();
    }
}
