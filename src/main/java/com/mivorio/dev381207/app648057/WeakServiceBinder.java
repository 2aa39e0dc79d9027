package com.mivorio.dev381207.app648057;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It only holds a weak reference to the service,
 * so a client that keeps the binder does not keep a destroyed service alive. The screens read the
 * reference under several field names; all of them hold the same reference.
 */
public class WeakServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;
    public final WeakReference<S> serviceRef;
    public final WeakReference<S> reference;
    public final WeakReference<S> service;

    public WeakServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
        this.serviceRef = this.serviceReference;
        this.reference = this.serviceReference;
        this.service = this.serviceReference;
    }
}
