package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app's services under Robolectric, which only records
 * startService and bindService calls: it creates each service once, delivers every started intent
 * to it, and answers bindService with the service's own binder. Every media source plays as a
 * 60 s track (Robolectric's MediaPlayer is a stand-in that needs this registration).
 */
public final class ServiceHost {
    public static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SafeVarargs
    public ServiceHost(Class<? extends Service>... bound) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (Class<? extends Service> cls : bound) {
            Service service = service(cls);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    service.onBind(new Intent(app, cls)));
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
