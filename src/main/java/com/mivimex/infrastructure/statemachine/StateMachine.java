/*
 * Runs a table-driven state machine: an event is matched against the transitions for the current
 * state, and a match moves the machine to that transition's target, runs its action and may
 * announce the change on the message bus. The nested builder collects the initial state, context
 * arguments and transitions, and cloneSelf yields a separate copy of a configured machine.
 */
package com.mivimex.infrastructure.statemachine;

import com.mivimex.infrastructure.statemachine.message.MessageBus;
import com.mivimex.infrastructure.statemachine.message.payload.StateChanged;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: 状态机实例
 */
public class StateMachine {

    /**
     * Stays null if the builder's configureTransitions was never called, so lookups need that call
     * before build.
     */
    private List<Transition> transitions;

    private Object currentState;

    private Object[] contextArgs;

    private StateMachine(Object initialState, List<Transition> transitions, Object[] args) {
        this.currentState = initialState;
        this.transitions = transitions;
        this.contextArgs = args;
    }

    public String getCurrentState() {
        return null != currentState ? currentState.toString() : null;
    }

    public void setCurrentState(Object currentState) {
        this.currentState = currentState;
    }

    public Object[] getContextArgs() {
        return this.contextArgs;
    }

    public void setContextArgs(Object[] contextArgs) {
        this.contextArgs = contextArgs;
    }

    /**
     * 获取给定事件在当前可操作状态下的目标下一可操作状态
     *
     * @param event 事件
     * @return 当前状态下 {t.event == event} 为 true 的目标状态下一可操作状态
     */
    public String getNextState(Object event) {
        // Probe holding only the current state and the event; indexOf returns the first transition
        // equal to it, so the match depends on how Transition defines equality.
        Transition transition = new Transition(currentState, null, event, null, null);
        int transitionIndex = transitions.indexOf(transition);
        if (transitionIndex >= 0) {
            Object nextState = transitions.get(transitionIndex).getTarget();
            return null != nextState ? nextState.toString() : null;
        } else {
            return null;
        }
    }

    public void sendEvent(Object event) {
        Transition transition = new Transition(currentState, null, event, null, null);
        int transitionIndex = transitions.indexOf(transition);
        if (transitionIndex >= 0) {
            transition = transitions.get(transitionIndex);
            // The state moves before the action runs, so the action already sees the target state
            // through the machine it is given.
            currentState = transition.getTarget();
            if (null != transition.getAction()) {
                transition.getAction().execute(this);
            }
            if (null != transition.getActionId()) {
                // Only transitions with an action id are announced; the payload carries this
                // machine, already in its new state.
                MessageBus.postPayload(new StateChanged(this, transition.getActionId()));
            }
        }
    }

    public StateMachine cloneSelf() {
        // A new list of new Transition objects is built from the same field values, and the
        // contextArgs array reference is passed on as is, so later setCurrentState or
        // setContextArgs on the clone leave this machine unchanged.
        List<Transition> clonedTransitions = transitions.stream()
                .map(t -> new Transition(t.getSource(),
                        t.getTarget(),
                        t.getEvent(),
                        t.getAction(),
                        t.getActionId()))
                .collect(Collectors.toList());
        return new StateMachine(currentState, clonedTransitions, contextArgs);
    }

    /**
     * 构建器
     */
    public static class Builder {

        private Object initialState;

        private Object[] contextArgs;

        private List<Transition> transitions;

        public List<Transition> getTransitions() {
            return transitions;
        }

        public Builder initialState(Object initialState) {
            this.initialState = initialState;
            return this;
        }

        public Builder contextArgs(Object[] contextArgs) {
            this.contextArgs = contextArgs;
            return this;
        }

        public Transition.Builder configureTransitions() {
            if (null == transitions) {
                transitions = new ArrayList<>();
            }
            return new Transition.Builder(this);
        }

        public StateMachine build() {
            return new StateMachine(initialState, transitions, contextArgs);
        }
    }
}
