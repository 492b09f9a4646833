package briverel.quran.misharialbaghli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import podcasthost.PodcastHost;

/**
 * Android's part under Robolectric, which starts no service by itself: it runs each service the
 * app starts (one instance of each plain service; an IntentService gets its start commands on the
 * main thread and then its intents in order, as its worker would), hands bound clients the
 * service's binder, mounts external storage, and plays any source for two seconds (the device's
 * media stack). The stand-in podcast host serves while it lives.
 */
final class Host {

    private static final String[] BIND_ACTIONS = {null, "briverel.quran.misharialbaghli.audio.action.START",
            "briverel.quran.misharialbaghli.audio.action.PLAY", "briverel.quran.misharialbaghli.AudioCache.action.START"};

    private static PodcastHost podcastHost;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    Host() {
        // Each test is a new run of the app: what lives in its process (statics) starts empty
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1579352009_a52213e511_PlaylistManager.setLoadedPlaylist(null);
        startPodcastHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service(AudioCacheService.class);
        service(AudioService.class);
    }

    static synchronized void startPodcastHost() {
        if (podcastHost == null) {
            try {
                podcastHost = PodcastHost.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The running instance of a plain service, created and bindable on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // Robolectric matches a bind by its intent, so each action the app binds with is named
            ComponentName name = new ComponentName(app, type);
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
            }
        }
        return (T) service;
    }

    /** Runs every started service, and what those start in turn, until none is left. */
    void pump() {
        for (int round = 0; round < 100; round++) {
            idle();
            List<Intent> work = new ArrayList<Intent>();
            Map<Class<?>, IntentService> workers = new HashMap<Class<?>, IntentService>();
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                Class<?> type = classOf(intent);
                if (IntentService.class.isAssignableFrom(type)) {
                    IntentService worker = workers.get(type);
                    if (worker == null) {
                        worker = (IntentService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                        // the harness runs onHandleIntent itself, in order, instead of the worker thread
                        ((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).quit();
                        workers.put(type, worker);
                    }
                    worker.onStartCommand(intent, 0, work.size() + 1);
                    work.add(intent);
                } else {
                    service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
                }
            }
            if (work.isEmpty()) {
                idle();
                return;
            }
            for (Intent intent : work) {
                handle(workers.get(classOf(intent)), intent);
                idle();
            }
            for (IntentService worker : workers.values()) {
                worker.onDestroy();
            }
        }
        throw new IllegalStateException("services keep starting services");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void handle(IntentService worker, Intent intent) {
        try {
            Method method = worker.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(worker, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
