/*
 * Under Robolectric, startService only records the intent, so runUntil delivers each recorded
 * intent to one instance per service class, created on first use. It then idles the main looper
 * and checks the caller's condition, repeating every 10 ms until the condition holds or the time
 * runs out. bindable points bindService at that same instance, so a bound use and a started use of
 * a service share state.
 */
package com.solrivio.nabimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Plays the system's part for the app's services under Robolectric: one instance of each service,
 * answering bindService with its binder and receiving every intent the app starts it with.
 */
final class ServiceHost {
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts starts across all services, so each onStartCommand gets a new start id, rising from
     * 1.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only create is run, and the host never destroys the instance, so it lives as long as
            // the host.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Makes bindService for the service connect to its instance. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = get(serviceClass);
        // The binder is taken once, from onBind with a plain intent, and is handed out for every
        // bindService to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /**
     * Hands the started intents to their services and runs the main looper until done holds, or
     * fails after timeoutMillis. The services' own worker threads run for real meanwhile.
     */
    void runUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline uses wall-clock time because the services' worker threads run in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            // Started intents are drained on every pass, so a start sent from the looper or a
            // worker thread is delivered on the next pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The service class is found from the intent's component, so only explicit intents
                // are delivered.
                try {
                    get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after delivering and idling, so at least one pass always
            // happens; the tests pass () -> true to get exactly one.
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that comes true on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short sleep lets the worker threads move on without a busy loop.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
