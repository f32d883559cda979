package com.mivorio.dev666623.app848985;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * keeps the binder does not keep the service.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
