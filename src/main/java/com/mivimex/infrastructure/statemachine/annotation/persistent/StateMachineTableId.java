package com.mivimex.infrastructure.statemachine.annotation.persistent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 状态机实体表主键字段标注注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StateMachineTableId {

    /**
     * @return 默认使用该字段名转下划线风格: id -> id; flowCardId -> flow_card_id
     */
    String value() default "";
}
