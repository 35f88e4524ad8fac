package com.ralsator.souratalkahfsheikhalijaber;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by the local services' onBind. The reference is weak so a binder kept by the system
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
