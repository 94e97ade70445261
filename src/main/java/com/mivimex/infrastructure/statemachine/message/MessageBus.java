/*
 * Static facade over one shared Guava EventBus; posted payloads such as StateChanged reach
 * registered listeners' subscriber methods by type.
 */
package com.mivimex.infrastructure.statemachine.message;

import com.google.common.eventbus.EventBus;

/**
 * @description: 消息总线
 */
public class MessageBus {

    private MessageBus() {
    }

    private static final EventBus eventBus = new EventBus();

    public static void register(Object listener) {
        eventBus.register(listener);
    }

    public static void postPayload(Object payload) {
        eventBus.post(payload);
    }
}
