/*
 * A Binder carrying only a weak reference to its service; callers get the service through
 * serviceReference.get() and must expect null once it has been collected.
 */
package com.mivorio.dev530702.app1074895;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds its service weakly so a client keeping the binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
