/*
 * Runs each request on the IntentService worker thread. It opens the chosen track, writes a copy
 * into the shared folder for the sound type, and registers that copy with MediaStore flagged as
 * ringtone, notification or alarm. It then sets the copy as the system default for that type. The
 * intent carries the AudioItem, the asset folder and a RingtoneManager type, and a missing type
 * counts as a ringtone. After the try block one local broadcast is sent (RINGTONE_SET on success,
 * ERROR on any exception), and one toast is posted to the main looper.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder (through MediaStore itself
 * from Android 10), adds it to MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys: AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER the asset folder that
     * openAudio prefixes, and RINGTONE_TYPE a RingtoneManager.TYPE_* int.
     */
    public static final String AUDIO_ITEM = "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the closing broadcast. It carries CATEGORY_DEFAULT, so a receiver's filter must
     * list that category to match.
     */
    public static final String RINGTONE_SET = "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Any value other than TYPE_RINGTONE or TYPE_NOTIFICATION is handled as an alarm, both for
        // the label here and for the folder chosen below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        String action;
        String message;
        // The source is opened first, so a missing file leaves no MediaStore row
        try (InputStream in = openAudio(item, intent.getStringExtra(AUDIO_FOLDER))) {
            // The file name is the last path segment of the item URI, for example "a/b/kahf.mp3"
            // gives "kahf.mp3". It is used as the file name, as the display name and as the
            // fallback title.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String title = item.title != null && item.title.length() > 0 ? item.title : name;
            // The extension is the text after the last dot, lowercased, so "Kahf.MP3" looks up
            // "mp3". A name with no dot looks up the whole name, and when no type is found the
            // MIME column falls back to audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Exactly one of the three type flags is true, matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file, the app writes its content
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                if (uri != null) {
                    // copy closes the MediaStore output stream. When insert returns null nothing
                    // is written, and the null check below turns that into an error.
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                // Before scoped storage the app writes the file itself into the public folder and
                // then records its absolute path in the DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
                // throws and the catch reports ERROR.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                // An existing file with the same name is overwritten in place.
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left from an earlier copy of the same file is replaced
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = resolver.insert(table, values);
            }
            // Both branches reach this check, so a failed insert on either path takes the same
            // ERROR route as an I/O failure.
            if (uri == null) {
                throw new IOException("Not added to MediaStore: " + name);
            }
            // Reached only after the file and its row exist, so the default is never set to a URI
            // that was not inserted.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            action = RINGTONE_SET;
            message = getString(R.string.sound_set, title, typeName);
        } catch (Exception e) {
            // I/O, storage, or a SecurityException without the write-settings permission
            e.printStackTrace();
            action = ERROR;
            message = getString(R.string.unable_to_set_sound, typeName);
        }

        // Sent after the try, so each handled intent produces exactly one of RINGTONE_SET or
        // ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        // The value is copied into a final local because message is assigned in two branches and
        // the anonymous Runnable can only capture an effectively final variable.
        final String text = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context because the service may already be finished when
                // the posted toast runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes the target but not the input, which
     * the caller's try-with-resources closes.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** An asset under the playlist folder, a remote file (downloaded), a file path or a file:/content: URI. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // A null or empty folder uses item.uri as the asset path unchanged; otherwise "kahf" and
        // "a.mp3" become "kahf/a.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            // The remote file is not fetched here; the bytes are downloaded as copy reads this
            // stream.
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        // A string with no scheme, such as "/sdcard/x.mp3", is opened as a plain file. file: and
        // content: URIs both go through the ContentResolver.
        return uri.getScheme() == null ? new FileInputStream(item.uri) : getContentResolver().openInputStream(uri);
    }
}
