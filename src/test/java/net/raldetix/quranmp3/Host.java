package net.raldetix.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part under Robolectric: one live instance of each bound service, and every
 * service the app starts is run here (an IntentService's work on the calling thread).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        // A new Host is a new process: the receivers that earlier ones registered in the
        // LocalBroadcastManager singleton (a static that outlives a test) go with the old process.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // AsyncTask work runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric hands one binder to every bind it has no intent for: the cache service's.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), binder(AudioCacheService.class));
        IBinder player = binder(AudioService.class);
        for (String action : new String[] {"START", "PLAY", "PAUSE", "STOP", "PREVIOUS", "NEXT"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("net.raldetix.quranmp3.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), player);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private IBinder binder(Class<? extends Service> type) {
        return service(type).onBind(new Intent(app, type));
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void run() {
        for (Intent intent; (intent = next()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    Service worker = Robolectric.buildService(type, intent).create().get();
                    Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(worker, intent);
                    worker.onDestroy();
                } else if (intent.getAction() != null) {
                    // Robolectric records each bindService as a start too; a plain bind starts nothing.
                    service(type).onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
