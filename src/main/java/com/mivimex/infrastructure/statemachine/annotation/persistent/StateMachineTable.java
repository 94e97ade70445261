package com.mivimex.infrastructure.statemachine.annotation.persistent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 状态机实体表标注注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StateMachineTable {

    /**
     * @return 默认使用类名转下划线风格: FlowCard -> flow_card; FlowCardItem -> flow_card_item
     */
    String value() default "";
}
