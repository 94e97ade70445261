/*
 * Unit tests for a machine with one NEW to PAID transition on PAY, covering a matching event, an
 * unmatched event and cloning. The action appends the machine it receives to a list, so tests can
 * check that it ran exactly once and received the same machine.
 */
package com.mivimex.infrastructure.statemachine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * @description: 状态机构建、转换与复制
 */
class StateMachineTest {

    enum S { NEW, PAID }

    enum E { PAY, CANCEL }

    /**
     * JUnit's default lifecycle creates a new test instance for each method, so each test starts
     * with an empty list.
     */
    private final List<StateMachine> executed = new ArrayList<>();

    private StateMachine machine() {
        return new StateMachine.Builder()
                .initialState(S.NEW)
                .configureTransitions().source(S.NEW).target(S.PAID).event(E.PAY).action(executed::add).and()
                .build();
    }

    @Test
    void sendEventMovesOnAndRunsAction() {
        StateMachine machine = machine();
        assertEquals("PAID", machine.getNextState(E.PAY));
        machine.sendEvent(E.PAY);
        assertEquals("PAID", machine.getCurrentState());
        assertEquals(1, executed.size());
        assertSame(machine, executed.get(0));
    }

    @Test
    void eventWithoutTransitionChangesNothing() {
        StateMachine machine = machine();
        assertNull(machine.getNextState(E.CANCEL));
        machine.sendEvent(E.CANCEL);
        assertEquals("NEW", machine.getCurrentState());
        assertEquals(0, executed.size());
    }

    @Test
    void cloneIsIndependentAndTextStateMatchesEnums() {
        StateMachine machine = machine();
        StateMachine clone = machine.cloneSelf();
        // The text state and text event must match the enum-configured transition through its
        // string comparison, while the original machine stays on NEW.
        clone.setCurrentState("NEW");
        clone.sendEvent("PAY");
        assertEquals("PAID", clone.getCurrentState());
        assertEquals("NEW", machine.getCurrentState());
    }
}
