package com.mivorio.dev381207.app648057;

/**
 * The binder type the 24290 list screen casts to. It is a link in the binder chain, so the one
 * ServiceBinder that onBind returns passes this cast too.
 */
public class Podcast24290_ServiceBinder<S> extends WeakServiceBinder<S> {
    public Podcast24290_ServiceBinder(S service) {
        super(service);
    }
}
