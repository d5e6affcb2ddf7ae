/*
 * Clients must check serviceRef.get() for null, since it gives null once the service has been
 * collected.
 */
package com.solrivio.nabimp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
