/*
 * Each start intent without the CANCEL action is counted in queued and handed to a single-thread
 * executor; when its download ends, a post to the main thread lowers the count and stops the
 * service once none remain. CANCEL only records its timestamp per source in cancelTimes, which
 * download() checks before connecting and after each read. Outcomes go out through
 * LocalBroadcastManager as BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. Each broadcast carries
 * the request's extras. CANCEL stops the running and the queued downloads of its source that
 * were requested before it.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsator.souratalkahfsheikhalijaber.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsator.souratalkahfsheikhalijaber.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsator.souratalkahfsheikhalijaber.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralsator.souratalkahfsheikhalijaber.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralsator.souratalkahfsheikhalijaber.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.ralsator.souratalkahfsheikhalijaber.extra.TIMESTAMP";
    private static final String BROADCAST_PREFIX = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.";
    /**
     * The minimum gap between PROGRESS broadcasts during a download; the final count is sent after
     * the loop regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private ExecutorService worker;
    private Handler handler;
    /**
     * Requests handed to the worker and not yet finished; read and written only on the main
     * thread, by onStartCommand and the posted decrement.
     */
    private int queued;
    private int lastStartId;
    /** The latest cancel time per source. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        // Created in onCreate on the main thread, so posts to it run on the main looper alongside
        // onStartCommand.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same source replaces the earlier time; a missing timestamp
            // reads as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            // With nothing outstanding, no download will call stopSelf, so the cancel stops the
            // service itself.
            if (queued == 0) {
                stopSelf(startId);
            }
        } else {
            queued++;
            worker.execute(() -> {
                download(intent);
                // The decrement goes back to the main thread so that queued is never touched by
                // two threads.
                handler.post(() -> {
                    if (--queued == 0) {
                        stopSelf(lastStartId);
                    }
                });
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a cancel stamped 1000 stops requests stamped 1000 or earlier, while one stamped
        // 1001 still runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request) {
        // A request cancelled while it waits in the queue never opens a connection.
        if (isCancelled(request)) {
            report("CANCELLED", request);
            return;
        }
        report("DOWNLOADING", request);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Only 200 counts; any other status throws into the catch below, which deletes the
            // file and broadcasts ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_download_http_status, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg", ignoring case.
                type = type.split(";")[0].trim();
                for (String mimeType : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        throw new IOException(getString(R.string.error_download_refused_type, type));
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // PROGRESS broadcasts.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always produce a PROGRESS broadcast.
            long reported = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                if (isCancelled(request)) {
                    out.close();
                    file.delete();
                    report("CANCELLED", request);
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL_MS) {
                    reported = now;
                    reportProgress(request, done, total);
                }
            }
            out.close();
            // Sends the final count, which the interval check may have skipped for the last
            // chunks.
            reportProgress(request, done, total);
            report("DOWNLOADED", request);
        } catch (IOException e) {
            file.delete();
            // The message is added to a copy, so the request intent itself is left unchanged.
            report("ERROR", new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    private void reportProgress(Intent request, long done, long total) {
        report("PROGRESS", new Intent(request)
                .putExtra(EXTRA_PROGRESS_BYTES, done)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void report(String event, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match a broadcast to its request by
        // source, target or timestamp.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
