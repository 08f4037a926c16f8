package com.mivorio.dev516441.app746246;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
