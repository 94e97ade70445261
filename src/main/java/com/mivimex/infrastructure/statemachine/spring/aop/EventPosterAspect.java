/*
 * Wraps each method annotated with StateMachineEvent: it reads the entity's state from the
 * database by id, clones the named machine bean into that state, exposes it through
 * StateMachineHolder while the method runs, then advances the machine, optionally writing the next
 * state back first. Table and column names come from persistence annotations or from names
 * converted to underscore style, and the id from a SpEL expression over the arguments. Without a
 * DataSource, a resolvable name or a matching row, the method simply runs.
 */
package com.mivimex.infrastructure.statemachine.spring.aop;

import com.google.common.collect.Lists;
import com.mivimex.infrastructure.statemachine.StateMachine;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineEvent;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineState;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineTable;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineTableId;
import com.mivimex.infrastructure.statemachine.spring.ContextWrapper;
import com.mivimex.infrastructure.statemachine.spring.StateMachineHolder;
import com.mivimex.infrastructure.statemachine.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * @description: 剖面切入 StateMachineEvent 标注的方法，控制状态机 getNextState() 和 sendEvent()
 */
@Aspect
@Order(1)
public class EventPosterAspect {

    /**
     * Supplies parameter names so SpEL id expressions can refer to arguments by name.
     */
    private static final ParameterNameDiscoverer NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    // 表名和列名来自注解配置，取值通过参数绑定
    private static final String STATE_QUERY_BY_ID_SQL_TPL = "SELECT {0} FROM {1} WHERE {2} = ?;";

    private static final String STATE_UPDATE_BY_ID_SQL_TPL = "UPDATE {0} SET {1} = ? WHERE {2} = ?;";

    /**
     * Optional: without a DataSource bean the aspect only proceeds.
     */
    @Autowired(required = false)
    private DataSource dataSource;

    @Around("@annotation(eventAnnotation)")
    public Object around(ProceedingJoinPoint joinPoint, StateMachineEvent eventAnnotation) throws Throwable {
        if (null == dataSource) {
            return joinPoint.proceed();
        }

        Class<?> entityClass = eventAnnotation.entityClass();

        String tableName = getTableName(entityClass);
        String idColumn = getIdColumn(entityClass);
        String stateColumn = getStateColumn(entityClass);

        // An entity class without a StateMachineTableId or StateMachineState field is not handled;
        // the method runs untouched.
        if (null == tableName || null == idColumn || null == stateColumn) {
            return joinPoint.proceed();
        }

        Object result = null;
        Object idValue = getIdValue(joinPoint, eventAnnotation.idValueExpression());

        String querySql = MessageFormat.format(STATE_QUERY_BY_ID_SQL_TPL, stateColumn, tableName, idColumn);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement queryStatement = connection.prepareStatement(querySql)) {
            // The id is always bound as text, so a null result from the expression becomes the
            // string "null".
            queryStatement.setString(1, String.valueOf(idValue));
            try (ResultSet queryResultSet = queryStatement.executeQuery()) {
                if (queryResultSet.next()) {
                    // Cloned so setting the state and arguments below never changes the shared
                    // bean used as a template.
                    StateMachine stateMachine = ((StateMachine) ContextWrapper.getApplicationContext().getBean(eventAnnotation.machineBeanId())).cloneSelf();
                    stateMachine.setCurrentState(queryResultSet.getString(stateColumn));
                    stateMachine.setContextArgs(new Object[]{idValue});

                    // Set before proceeding so the advised method can query or advance this
                    // machine through StateMachineHolder; nothing here clears them afterwards.
                    StateMachineHolder.setStateMachine(stateMachine);
                    StateMachineHolder.setEvent(eventAnnotation.event());

                    // If the method throws, no state is written or sent; the exception leaves
                    // through the try blocks, which close the result set, statement and
                    // connection.
                    result = joinPoint.proceed();

                    // 无可转化的目标状态时不写回
                    String nextState = stateMachine.getNextState(eventAnnotation.event());
                    // Example: row state A, event e with a transition A to B and
                    // directUpdatingState true gives nextState B; the UPDATE writes B, and only if
                    // a row changed does sendEvent move the machine to B and run its action.
                    if (eventAnnotation.directUpdatingState() && null != nextState) {
                        String updateSql = MessageFormat.format(STATE_UPDATE_BY_ID_SQL_TPL, tableName, stateColumn, idColumn);
                        try (PreparedStatement updateStatement = connection.prepareStatement(updateSql)) {
                            updateStatement.setString(1, nextState);
                            updateStatement.setString(2, String.valueOf(idValue));
                            if (updateStatement.executeUpdate() > 0) {
                                if (StringUtils.isNotEmpty(eventAnnotation.event())) {
                                    stateMachine.sendEvent(eventAnnotation.event());
                                }
                            }
                        }
                    } else {
                        // Without direct updating the database is left as is and only the
                        // in-memory machine advances; this branch also runs when
                        // directUpdatingState is true but no target was found.
                        if (StringUtils.isNotEmpty(eventAnnotation.event())) {
                            stateMachine.sendEvent(eventAnnotation.event());
                        }
                    }
                } else {
                    // No row for the id: the method runs without a prepared machine, and the
                    // holder keeps whatever this thread set before.
                    result = joinPoint.proceed();
                }
            }
        }

        return result;
    }

    /**
     * The annotation's value wins when non-empty; otherwise the simple class name is converted.
     */
    private String getTableName(Class<?> entityClass) {
        StateMachineTable stateMachineTableAnn = entityClass.getAnnotation(StateMachineTable.class);
        if (null == stateMachineTableAnn) {
            return StringUtils.camelToUnderline(entityClass.getSimpleName());
        } else {
            if (StringUtils.isNotEmpty(stateMachineTableAnn.value())) {
                return stateMachineTableAnn.value();
            } else {
                // 使用类名转下划线风格: FlowCard -> flow_card; FlowCardItem -> flow_card_item
                return StringUtils.camelToUnderline(entityClass.getSimpleName());
            }
        }
    }

    private String getStateColumn(Class<?> entityClass) {
        // Only fields declared on the class itself are searched, and with several annotated fields
        // findAny may return any of them.
        Field stateField = Lists.newArrayList(entityClass.getDeclaredFields())
                .stream()
                .filter(f -> null != f.getAnnotation(StateMachineState.class))
                .findAny()
                .orElse(null);

        if (null == stateField) {
            return null;
        }

        StateMachineState stateMachineStateAnn = stateField.getAnnotation(StateMachineState.class);
        if (StringUtils.isNotEmpty(stateMachineStateAnn.value())) {
            return stateMachineStateAnn.value();
        } else {
            // 使用字段名转下划线风格: state -> state; currentState -> current_state
            return StringUtils.camelToUnderline(stateField.getName());
        }
    }

    private String getIdColumn(Class<?> entityClass) {
        Field idField = Lists.newArrayList(entityClass.getDeclaredFields())
                .stream()
                .filter(f -> null != f.getAnnotation(StateMachineTableId.class))
                .findAny()
                .orElse(null);

        if (null == idField) {
            return null;
        }

        StateMachineTableId stateMachineTableIdAnn = idField.getAnnotation(StateMachineTableId.class);
        if (StringUtils.isNotEmpty(stateMachineTableIdAnn.value())) {
            return stateMachineTableIdAnn.value();
        } else {
            // 使用字段名转下划线风格: id -> id; flowCardId -> flow_card_id
            return StringUtils.camelToUnderline(idField.getName());
        }
    }

    private Object getIdValue(ProceedingJoinPoint joinPoint, String idValueExpression) {
        EvaluationContext context = new MethodBasedEvaluationContext(joinPoint.getTarget(),
                getMethod(joinPoint),
                joinPoint.getArgs(),
                NAME_DISCOVERER);
        // Example: the expression #p0 returns the first argument; named forms such as #id need
        // parameter names, which getMethod helps supply.
        return PARSER.parseExpression(idValueExpression).getValue(context);
    }

    private Method getMethod(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // An interface method may carry no parameter names, so the implementing method declared on
        // the target class is used instead when it can be found.
        if (method.getDeclaringClass().isInterface()) {
            try {
                method = joinPoint.getTarget().getClass().getDeclaredMethod(signature.getName(), method.getParameterTypes());
            } catch (Exception e) {
                // 找不到实现类方法时沿用接口方法
            }
        }
        return method;
    }
}
