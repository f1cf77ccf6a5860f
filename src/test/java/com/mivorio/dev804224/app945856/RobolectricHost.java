package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.Set;

/**
 * The host's part that a device does and Robolectric leaves to the run: the bound services are
 * created and handed to bindService, started services get their intents, every media source
 * plays for 30 seconds, external storage is mounted, and the main looper runs.
 */
final class RobolectricHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind's intent as started too; a plain bind intent is no start. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    RobolectricHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Robolectric binds an intent it was given, else its one default: the last service made bindable. */
    private void bindable(Class<? extends Service> type) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        bindIntents.add(new Intent.FilterComparison(new Intent(app, type)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
    }

    /** Runs the app for about the given time: the main looper, and the services it starts. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (bindIntents.contains(new Intent.FilterComparison(started))) continue;
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(type).onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until done holds, for about eight seconds at most. */
    void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            run(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
