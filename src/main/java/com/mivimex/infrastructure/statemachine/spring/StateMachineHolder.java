/*
 * Keeps one state machine and one event per thread so code inside an advised method can read or
 * advance the machine the aspect prepared for that call. setStateMachine must run on the thread
 * before any other accessor, since each one dereferences the stored machine, and the no-argument
 * getNextState and sendEvent use the event stored by setEvent.
 */
package com.mivimex.infrastructure.statemachine.spring;

import com.mivimex.infrastructure.statemachine.StateMachine;

/**
 * @description: 状态机持有线程局部变量，方便多线程操作状态机互不影响
 */
public class StateMachineHolder {

    private StateMachineHolder() {
    }

    static ThreadLocal<StateMachine> smThreadLocal = new ThreadLocal<>();

    static ThreadLocal<String> eventThreadLocal = new ThreadLocal<>();

    public static void setStateMachine(StateMachine stateMachine) {
        smThreadLocal.set(stateMachine);
    }

    public static void setEvent(String event) {
        eventThreadLocal.set(event);
    }

    public static String getCurrentState() {
        return smThreadLocal.get().getCurrentState();
    }

    public static Object[] getContextArgs() {
        return smThreadLocal.get().getContextArgs();
    }

    public static String getNextState(Object event) {
        return smThreadLocal.get().getNextState(event);
    }

    public static void sendEvent(Object event) {
        smThreadLocal.get().sendEvent(event);
    }

    public static String getNextState() {
        return smThreadLocal.get().getNextState(eventThreadLocal.get());
    }

    public static void sendEvent() {
        smThreadLocal.get().sendEvent(eventThreadLocal.get());
    }

    public static StateMachine cloneSelf() {
        return smThreadLocal.get().cloneSelf();
    }
}
