package com.mivorio.dev666623.app848985;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind. A client takes the service from it with
 * ((ServiceBinder) binder).service.get(); the reference is weak so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
