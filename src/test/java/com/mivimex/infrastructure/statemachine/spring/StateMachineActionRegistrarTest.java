/*
 * Checks that the registrar, started in a small Spring context together with an annotated
 * provider, runs the provider's record method for a transition whose action ID is record. It also
 * checks that a transition whose action ID nobody registered does nothing.
 */
package com.mivimex.infrastructure.statemachine.spring;

import com.mivimex.infrastructure.statemachine.StateMachine;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineAction;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineActionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * @description: 按动作ID登记的动作在转换时执行
 */
class StateMachineActionRegistrarTest {

    @StateMachineActionProvider
    public static class Provider {

        final List<String> states = new ArrayList<>();

        @StateMachineAction("record")
        public void record(StateMachine stateMachine) {
            states.add(stateMachine.getCurrentState());
        }
    }

    @Test
    void registeredActionRunsByIdAndUnknownIdDoesNothing() {
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(StateMachineActionRegistrar.class, Provider.class)) {
            // The machine is built outside Spring, so the action can reach the provider only
            // through the registrar's message bus subscription.
            StateMachine machine = new StateMachine.Builder()
                    .initialState("NEW")
                    .configureTransitions().source("NEW").target("PAID").event("PAY").actionId("record").and()
                    .configureTransitions().source("PAID").target("SHIPPED").event("SHIP").actionId("nobody").and()
                    .build();
            machine.sendEvent("PAY");
            machine.sendEvent("SHIP");
            // Only PAY triggers record, and record sees PAID, so the action runs after the state
            // has moved; SHIP's nobody ID adds nothing.
            assertEquals(Collections.singletonList("PAID"), context.getBean(Provider.class).states);
        }
    }
}
