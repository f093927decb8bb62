/*
 * Makes the app's background work happen inside tests. runUntil loops, handing every service start
 * that Robolectric recorded to a live service instance and then draining the main looper, until a
 * condition holds or 20 s pass. Service controllers are kept by class name across calls, so later
 * starts reach the same instance, and reset must clear them when a new application is set up.
 */
package com.pelriro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: it runs the main looper and delivers the services
 * the app starts (Robolectric only records startService) until a condition holds.
 */
final class Host {

    /**
     * Keyed by service class name: the first intent for a class creates the service, and later
     * intents call onStartCommand on that same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Grows across all services and calls and is never reset, so each onStartCommand gets an id
     * not used before.
     */
    private static int startId;

    /** Forgets the services of an earlier application. */
    static void reset() {
        services.clear();
    }

    /** Launches ActivityMain and waits until the grid shows the catalog. */
    static ActivityMain launch() throws Exception {
        final ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.adapterCatalog != null;
            }
        });
        return activity;
    }

    /**
     * Services are delivered before the looper is idled, so main-thread callbacks posted by a
     * service run in the same pass; the 10 ms sleep gives server and worker threads time between
     * checks.
     */
    static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliverServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // create() runs onCreate once, only for the first intent of that class, before any
                // onStartCommand.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }
}
