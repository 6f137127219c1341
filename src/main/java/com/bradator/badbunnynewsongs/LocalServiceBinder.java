package com.bradator.badbunnynewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; held weakly so the binder does not keep it alive. */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
