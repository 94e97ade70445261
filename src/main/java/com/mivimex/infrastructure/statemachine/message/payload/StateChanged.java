/*
 * Payload posted by StateMachine.sendEvent after a transition with an action id, holding the
 * changed machine and that id so listeners can tell which transition ran.
 */
package com.mivimex.infrastructure.statemachine.message.payload;

import com.mivimex.infrastructure.statemachine.StateMachine;

/**
 * @description: 状态机状态改变时的即时状态信息
 */
public class StateChanged {

    private StateMachine stateMachine;

    private String actionId;

    public StateChanged(StateMachine stateMachine, String actionId) {
        this.stateMachine = stateMachine;
        this.actionId = actionId;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }

    public String getActionId() {
        return actionId;
    }
}
