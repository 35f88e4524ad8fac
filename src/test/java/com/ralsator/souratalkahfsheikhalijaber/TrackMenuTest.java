/*
 * Robolectric tests of the context menu on the rows of the Audio222551 screen. setUp starts a
 * loopback HttpServer. It answers /7.html with the current page text and 404 otherwise, counts
 * requests, and can block on the hold latch so a test can act while a request is in flight.
 * Helpers drive the long-press menu, collect the info dialog's visible texts, answer
 * activity-for-result requests and permission requests as the system would, and set the
 * write-settings app op. Tests cover track info for an asset track and for a live stream,
 * cancelling the progress dialog, saving the asset track as each of the three sound types through
 * the permission flows, and refusals.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's context menu on the audio screen: "Track info" and the three sound types. A live
 * stream's SHOUTcast server is a local server answering /7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final ServiceHost host = new ServiceHost();
    /**
     * page, hold and requests are read and written both by the server's handler thread and by the
     * test thread, hence volatile.
     */
    private HttpServer server;
    private volatile String page;
    /**
     * A count of 0 makes await return at once; only a test that swaps in a latch of 1 makes the
     * handler wait.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private volatile int requests;
    private Audio222551 activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; goLive reads it back to build the stream URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        activity = Robolectric.buildActivity(Audio222551.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        // Releases a handler still blocked on hold before the server is stopped.
        hold.countDown();
        server.stop(0);
        host.close();
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests++;
        try {
            // await returns false after 10 s, and that result is ignored, so a response is still
            // sent after the timeout.
            hold.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // A body only for /7.html with a non-null page; any other case is a 404, where a length of
        // -1 tells HttpServer that no body follows.
        byte[] body = exchange.getRequestURI().getPath().equals("/7.html") && page != null
                ? page.getBytes(StandardCharsets.UTF_8) : null;
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Hands the screen a playlist of one live stream, as the playlist manager does. */
    private void goLive() {
        // Builds a one-track playlist whose URL points at this server's /stream; the app's status
        // requests then reach /7.html on the same host and port.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.id = "Audio222551/playlist_0";
        expander.addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[] {"Radio"}, new String[] {"Live recitation"}, new String[] {"live"});
        Audio222551_PlaylistManager.setCurrentPlaylist(expander.build());
        // The broadcast tells the screen a new playlist is loaded; advance(100) runs the delayed
        // posts that refresh the list.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.advance(100);
    }

    /** Long-press menu of the first row, then the item with that title. */
    private void select(String title) {
        // getChildAt(0) is the first laid-out row, which after setup is adapter position 0.
        Screens.longPress(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0), title);
    }

    /** The info dialog's visible texts, "|" between sections. */
    private String trackInfo() {
        // The menu item shows a ProgressDialog first; settle() lets the background lookup finish
        // and replace it with the info dialog.
        select("Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        visibleTexts(dialog.findViewById(R.id.scrollview), text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        // Drops the leading separator: texts "A" and "B" build "|A|B" and return "A|B". With no
        // visible TextView, substring(1) throws.
        return text.substring(1);
    }

    /**
     * Depth-first walk; a view that is GONE or INVISIBLE hides its whole subtree, and a TextView
     * is not descended into.
     */
    private static void visibleTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append('|').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void writeSettings(int mode) {
        // MODE_ERRORED makes the app find it cannot write settings, and MODE_ALLOWED lets it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** The next screen the activity started for a result, answered as the system would. */
    private Intent answer(int requestCode, Intent result) {
        // Fails with a NullPointerException if nothing was started for a result, and with an
        // assertion if the request code differs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        host.settle();
        return started.intent;
    }

    /** The system's permission screen answers the storage request. */
    private void answerStorage(int requestCode, boolean grant) {
        if (grant) {
            // The grant is recorded on the application as well as in the result extras.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // The extras follow the layout of the system permission screen's result: the requested
        // names and one grant result each.
        answer(requestCode, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private AlertDialog confirmDialog(String message) {
        // Checks the latest dialog is showing and that its android.R.id.message text matches
        // exactly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void confirm(String message) {
        confirmDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void awaitToast(String text) {
        // The toast can follow work on other threads, so this polls for up to 10 s, delivering
        // service intents between checks.
        host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The user comes back from the settings screen: a pending request would go on to storage. */
    private void returnFromSettingsStartsNothing() {
        // Simulates coming back from the write-settings screen, whose request code is 50 as
        // answered in the ringtone flow.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void assetTrackShowsItsTitleTagAndDescriptionButNoServerLines() {
        // Maps every asset file descriptor to the data source key "asset", so the metadata
        // registered next applies to the playlist's asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Kahf");
        // The title, a blank line and the file's title tag, then the Description section; "|"
        // marks each separate TextView.
        assertEquals("Placeholder tone 1\n\nAl-Kahf|Description|A 440 Hz tone", trackInfo());

        // A file the retriever can't read still opens the dialog with what the playlist knows
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new RuntimeException());
        // With reading failing, the tag part after the blank line is gone, while the playlist's
        // title and description remain.
        assertEquals("Placeholder tone 1|Description|A 440 Hz tone", trackInfo());
    }

    @Test
    public void liveStreamDialogFollowsTheStatusPage() {
        goLive();
        // Fields traced from the expected text: 12 listeners, 1 online, 40 peak, 500 maximum, 9
        // unique, 128 kbps, then the title. The HTML tags are stripped, and the comma inside the
        // title is kept.
        page = "<html><body>12,1,40,500,9,128,Al-Kahf, verses 1-10</body></html>";
        assertEquals("Radio\n\nAl-Kahf, verses 1-10|Stream|Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps|Description|Live recitation", trackInfo());
        // An online field of 0 gives "offline", and an empty title leaves no blank-line title
        // part.
        page = "0,0,40,500,0,0,";
        assertEquals("Radio|Stream|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 500\nBitrate: 0 kbps|Description|Live recitation", trackInfo());
        // With only two fields, the missing ones show as 0 and no title is added.
        page = "3,1";
        assertEquals("Radio|Stream|Stream is online\nListeners: 3 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 0\nBitrate: 0 kbps|Description|Live recitation", trackInfo());
        // A page that is not this comma list drops the Stream section, as a 404 does below.
        page = "ICY 401 Service Unavailable";
        assertEquals("Radio|Description|Live recitation", trackInfo());
        page = null;
        assertEquals("Radio|Description|Live recitation", trackInfo());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        goLive();
        page = "12,1,40,500,9,128,Song";
        // With the latch at 1, the handler blocks, so the cancel happens while the lookup is still
        // waiting for its response.
        hold = new CountDownLatch(1);
        select("Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until the request has reached the server, so the cancel does not come before the
        // lookup starts.
        host.runUntil(() -> requests == 1, 5000);
        progress.cancel();
        hold.countDown();
        host.settle();
        // The latest dialog is still the cancelled progress dialog, so no info dialog was shown
        // after the response arrived.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() throws IOException {
        // Robolectric otherwise reports external storage as unavailable, which the refusal test
        // relies on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver resolver = activity.getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Robolectric's inserts get ids 1 to 3 in order here. Each write the app makes to table/1,
        // table/2 or table/3 lands in files[0] to files[2], checked below against the asset bytes.
        ByteArrayOutputStream[] files = new ByteArrayOutputStream[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new ByteArrayOutputStream();
            shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(table, String.valueOf(i + 1)), files[i]);
        }

        // Ringtone: the write-settings screen first, then the storage request
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Write settings is denied, so the app first shows its explanation, then opens the
        // write-settings screen.
        select("Set as ringtone");
        confirm("To set a sound, allow the app to modify system settings.");
        // Allowed before the screen returns, so the app finds it granted when the result comes
        // back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // answer returns the started intent; storage is then asked with request code 1.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, answer(50, null).getAction());
        answerStorage(1, true);
        awaitToast("\"Placeholder tone 1\" is now your ringtone");

        // Notification: the rationale, then the request
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        // Storage denied and rationale wanted: the app explains first, then asks with request code
        // 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select("Set as notification sound");
        confirm("To set a sound, allow the app to save the file to storage.");
        answerStorage(2, true);
        awaitToast("\"Placeholder tone 1\" is now your notification sound");

        // Alarm: both permissions held
        select("Set as alarm sound");
        // With both permissions held, no dialog or request comes between the pick and the toast.
        awaitToast("\"Placeholder tone 1\" is now your alarm sound");

        byte[] audio;
        try (InputStream in = activity.getAssets().open("audio/track1.wav")) {
            audio = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(resolver).getInsertStatements();
        // Exactly one insert per sound type, in the order ringtone, notification, alarm.
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            ContentValues row = rows.get(i).getContentValues();
            assertEquals(table, rows.get(i).getUri());
            assertEquals("Placeholder tone 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int j = 0; j < 3; j++) {
                // Only the row's own type flag is true; the other two are false.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertArrayEquals(audio, files[i].toByteArray());
            // Each type's system default now points at the row inserted for it.
            assertEquals(Uri.withAppendedPath(table, String.valueOf(i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void refusesMissingStorageAndALiveStream() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Storage is not mounted yet in this test, so the pick fails before any file is written.
        select("Set as alarm sound");
        assertEquals("Can't set the alarm sound: no external storage available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Even with storage mounted, a live-stream track is refused.
        goLive();
        select("Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingOrDenyingLeavesNothingPending() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        select("Set as ringtone");
        // Cancelling the explanation dialog must drop the pending ringtone request.
        confirmDialog("To set a sound, allow the app to modify system settings.").cancel();
        host.settle();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        returnFromSettingsStartsNothing();
        select("Set as alarm sound");
        // Request code 3 is the alarm's storage request, here denied.
        answerStorage(3, false);
        // After a denial, coming back from settings still starts nothing.
        returnFromSettingsStartsNothing();
    }
}
