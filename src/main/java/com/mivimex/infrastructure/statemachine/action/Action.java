/*
 * Callback run by the state machine once a transition has changed its state.
 */
package com.mivimex.infrastructure.statemachine.action;

import com.mivimex.infrastructure.statemachine.StateMachine;

/**
 * @description: 状态机状态改变时要执行的行为
 */
@FunctionalInterface
public interface Action {

    void execute(StateMachine stateMachine);
}
