package com.mivorio.dev381207.app648057;

/**
 * The binder both AudioService and AudioCacheService return from onBind. Clients read the service
 * with {@code (AudioService) ((ServiceBinder) binder).serviceReference.get()}; being the end of the
 * binder chain, it also passes the casts to WeakServiceBinder and Podcast24290_ServiceBinder.
 */
public class ServiceBinder<S> extends Podcast24290_ServiceBinder<S> {
    public ServiceBinder(S service) {
        super(service);
    }
}
