/*
 * Holds one transition of a state machine: from a source state to a target state on an event, with
 * an optional in-process action and an optional action ID. Transitions are assembled through the
 * nested Builder. Its and() hands the finished transition to the parent machine builder's list and
 * returns that builder, so calls can be chained. Identity rests only on source and event, compared
 * as text.
 */
package com.mivimex.infrastructure.statemachine;

import com.mivimex.infrastructure.statemachine.action.Action;

import java.util.Objects;

/**
 * @description: 状态机状态转换，同一源状态和事件确定一个转换
 */
public class Transition {

    private Object source;

    private Object target;

    private Object event;

    private Action action;

    private String actionId;

    public Transition(Object source, Object target, Object event, Action action, String actionId) {
        this.source = source;
        this.target = target;
        this.event = event;
        this.action = action;
        this.actionId = actionId;
    }

    public Object getSource() {
        return source;
    }

    public Object getTarget() {
        return target;
    }

    public Object getEvent() {
        return event;
    }

    public Action getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    /**
     * 按字符串形式比较源状态和事件，数据库读出的文本状态可匹配枚举配置的转换
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        Transition that = (Transition) o;
        // Target, action and action ID are ignored, so two transitions from NEW on PAY are equal
        // even if their targets differ. Enum NEW and string "NEW" both become "NEW" and match, and
        // a null source or event compares as "null".
        return String.valueOf(source).equals(String.valueOf(that.source))
                && String.valueOf(event).equals(String.valueOf(that.event));
    }

    @Override
    public int hashCode() {
        // Hashes the same text forms that equals compares, so equal transitions always produce
        // equal hash codes.
        return Objects.hash(String.valueOf(source), String.valueOf(event));
    }

    /**
     * 构建器
     */
    public static class Builder {

        private final StateMachine.Builder parent;

        private Object source;

        private Object target;

        private Object event;

        private Action action;

        private String actionId;

        public Builder(StateMachine.Builder parent) {
            this.parent = parent;
        }

        public Builder source(Object source) {
            this.source = source;
            return this;
        }

        public Builder target(Object target) {
            this.target = target;
            return this;
        }

        public Builder event(Object event) {
            this.event = event;
            return this;
        }

        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        public Builder actionId(String actionId) {
            this.actionId = actionId;
            return this;
        }

        public StateMachine.Builder and() {
            // Fields never set are passed as null, for example the action and action ID when only
            // source, target and event are given.
            parent.getTransitions().add(new Transition(source, target, event, action, actionId));
            return parent;
        }
    }
}
