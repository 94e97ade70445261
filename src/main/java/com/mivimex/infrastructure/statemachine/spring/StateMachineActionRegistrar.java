/*
 * Collects methods marked as state machine actions on provider beans into a map keyed by action
 * ID, while Spring initializes beans. As a subscriber on the shared message bus, it runs the
 * matching action whenever a state-changed message arrives.
 */
package com.mivimex.infrastructure.statemachine.spring;

import com.google.common.eventbus.Subscribe;
import com.mivimex.infrastructure.statemachine.action.Action;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineAction;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineActionProvider;
import com.mivimex.infrastructure.statemachine.message.MessageBus;
import com.mivimex.infrastructure.statemachine.message.payload.StateChanged;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * @description: 登记 StateMachineActionProvider 中 StateMachineAction 标注的动作，状态改变时按动作ID执行
 */
public class StateMachineActionRegistrar implements BeanPostProcessor {

    /**
     * Keyed by the annotation value; a second method with the same ID replaces the first.
     */
    private final Map<String, Action> actions = new HashMap<>();

    public StateMachineActionRegistrar() {
        MessageBus.register(this);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Reads annotations from the user class behind any proxy, and getDeclaredMethods then sees
        // only methods declared on that class, not inherited ones.
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        if (null != targetClass.getAnnotation(StateMachineActionProvider.class)) {
            for (Method method : targetClass.getDeclaredMethods()) {
                StateMachineAction actionAnn = method.getAnnotation(StateMachineAction.class);
                if (null != actionAnn) {
                    // 代理 Bean 上取可调用的同名方法
                    Method invocableMethod = AopUtils.selectInvocableMethod(method, bean.getClass());
                    // The lambda invokes the method on the bean instance itself, so any proxy
                    // advice still applies; reflection failures surface as unchecked exceptions
                    // from ReflectionUtils.
                    actions.put(actionAnn.value(), stateMachine -> ReflectionUtils.invokeMethod(invocableMethod, bean, stateMachine));
                }
            }
        }
        return bean;
    }

    @Subscribe
    public void onStateChanged(StateChanged stateChanged) {
        // An action ID that no provider declares finds nothing here and is silently ignored.
        Action action = actions.get(stateChanged.getActionId());
        if (null != action) {
            action.execute(stateChanged.getStateMachine());
        }
    }
}
