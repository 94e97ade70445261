package com.mivimex.infrastructure.statemachine.annotation.persistent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 状态机状态持久化字段标注注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StateMachineState {

    /**
     * @return 默认使用该字段名转下划线风格: state -> state; currentState -> current_state
     */
    String value() default "";
}
