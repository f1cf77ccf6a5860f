package com.mivorio.dev804224.app945856;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service gives from onBind: a weak reference to itself, so a bound screen does not
 * keep a stopped service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) { serviceRef = new WeakReference<>(service); }
}
