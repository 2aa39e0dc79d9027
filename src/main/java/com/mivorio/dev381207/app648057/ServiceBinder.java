/*
 * Wraps a service in a binder that holds it only weakly, so keeping the binder does not keep the
 * service reachable; get() returns null once the service has been collected.
 */
package com.mivorio.dev381207.app648057;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both AudioService and AudioCacheService return from onBind. It only holds a weak
 * reference to the service, so a client that keeps the binder does not keep a destroyed service
 * alive. Clients read the service with
 * {@code (AudioService) ((ServiceBinder) binder).serviceReference.get()}.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
