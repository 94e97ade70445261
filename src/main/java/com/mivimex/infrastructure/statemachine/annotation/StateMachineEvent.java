/*
 * Marks a method whose call should drive a named state machine for one database entity, found by
 * its class and an id expression.
 */
package com.mivimex.infrastructure.statemachine.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 状态机事件标注注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StateMachineEvent {

    /**
     * @return 所支持事件的状态机注入名称
     */
    String machineBeanId();

    /**
     * When left empty, the aspect never calls sendEvent for this method.
     */
    String event() default "";

    /**
     * 用于获取当前实体持久化的对象
     */
    Class<?> entityClass();

    /**
     * 用于拼装查询实体持久化对象的 where by conditions 中 id = ''
     */
    String idValueExpression();

    /**
     * 是否直接更新数据库的状态字段
     *
     * @return true：写回持久化状态字段成功后提交状态机进行状态转化；false(默认)：只提交状态机进行状态转化。
     */
    boolean directUpdatingState() default false;
}
