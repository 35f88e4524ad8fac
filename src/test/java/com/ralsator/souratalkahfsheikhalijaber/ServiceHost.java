package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app's services under Robolectric, which only records
 * startService and bindService calls: it creates each service once, delivers every started intent
 * to it, and answers bindService with the service's own binder. Robolectric also records each bind
 * as a start: an intent object that was started already is not delivered again, and the actions the
 * app binds with (START) do nothing as commands. Every media source plays as a 60 s track
 * (Robolectric's MediaPlayer is a stand-in that needs this registration).
 */
public final class ServiceHost {
    public static final int TRACK_MILLIS = 60000;
    private static final String PREFIX = "com.ralsator.souratalkahfsheikhalijaber.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;

    public ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioCacheService.class, "AudioCache.action.START");
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            Intent intent = new Intent(PREFIX + action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** The one instance of that service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys the services this host created and forgets the app-wide LocalBroadcastManager, the
     * cache service's table of index maps and the playlist managers' playlists, statics that would
     * otherwise carry one test into the next.
     */
    public void close() {
        List<ServiceController<? extends Service>> controllers = new ArrayList<>(services.values());
        Collections.reverse(controllers);
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio222551_PlaylistManager.setCurrentPlaylist(null);
        Podcast27456_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            sleep(20);
        }
    }

    /** Runs started intents, worker threads and the main looper for a while, until all is quiet. */
    public void settle() {
        for (int quiet = 0; quiet < 5; ) {
            quiet = deliverStarted() ? 0 : quiet + 1;
            sleep(40);
        }
    }

    /** Advances the main looper's clock, so that delayed posts (position updates, blinking) run. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private boolean deliverStarted() {
        boolean any = false;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!delivered.add(intent)) {
                continue;
            }
            any = true;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(cls);
                services.get(cls).get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return any;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
