package com.ixrolix.music.smratdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the app under Robolectric, which only records what the app starts:
 * binds the player screen to AudioService and AudioCacheService, runs each service that the app
 * starts (an IntentService's request at once, on this thread) and gives the MediaPlayer shadow 3
 * minutes of media for every data source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

    AppHost() {
        // Every data source reports 180000 ms, which shows as 3:00, whatever the URL or file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The services are created before binding, so each bind hands out that instance's own
        // binder.
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        bind(new Intent("com.ixrolix.music.smratdev.audio.action.START", null, app, AudioService.class), audioService);
        bind(new Intent(app, AudioCacheService.class), cacheService);
    }

    private void bind(Intent intent, Service service) {
        // It is kept as a FilterComparison so runUntil can tell this same intent when Robolectric
        // lists it as started.
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind is called once, here, and every bind of an equal intent gets that one binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        ServiceController<? extends Service> service = services.get(className);
        // There is one controller per class, so bind and start reach the same instance. Each one
        // is created only when first needed.
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                // The class name comes from a started intent, so an unknown one is a test setup
                // error.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service.get();
    }

    /** Ends the services, as Android does when the app goes, so that none outlives its test. */
    void shutDown() {
        for (ServiceController<? extends Service> service : services.values()) {
            // The services are destroyed in no set order, since HashMap doesn't keep one.
            service.destroy();
        }
    }

    /**
     * Delivers what the app has posted and runs what it has started, one service request at a
     * time, until done holds; fails after 10 s.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        // The clock is wall time: each pass drains the main looper, then checks done, then runs at
        // most one service request.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Robolectric lists a bind among the started services; Android starts nothing for it.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && bindIntents.contains(new Intent.FilterComparison(intent))) {
                // continue skips the sleep, so the next listed intent is looked at at once.
                continue;
            }
            if (intent != null) {
                start(intent);
            } else {
                // With nothing to run, a short pause lets background threads such as AsyncTasks
                // post their results.
                Thread.sleep(10);
            }
        }
        throw new AssertionError("The app did not get there in 10 s");
    }

    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Service service = service(component.getClassName());
        if (service instanceof IntentService) {
            // onHandleIntent is protected, so it is called by reflection on this thread rather
            // than on IntentService's worker.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } else {
            // Every call uses flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
    }
}
