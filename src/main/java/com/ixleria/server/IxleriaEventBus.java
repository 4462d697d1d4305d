package com.ixleria.server;

import com.google.common.eventbus.EventBus;

/**
 * The console's in-process event bus: a published message reaches every registered subscriber's
 * handler for its type.
 */
public final class IxleriaEventBus {

    private static final IxleriaEventBus INSTANCE = new IxleriaEventBus();

    private final EventBus eventBus = new EventBus("ixleria");

    private IxleriaEventBus() {
    }

    public static IxleriaEventBus getInstance() {
        return INSTANCE;
    }

    public void registerSubscriber(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void publish(Object event) {
        eventBus.post(event);
    }
}
