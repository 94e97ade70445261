/*
 * Integration tests for the event aspect against an in-memory H2 database. All tests share one
 * context, which proxies CardService so that each annotated call loads the entity's stored state
 * by id, steps the machine bean and exposes the current and next states through the holder. Card
 * names its table and columns through annotation values, while FlowCard relies on camel-case
 * conversion. Each test touches a different row, so the results do not depend on test order.
 */
package com.mivimex.infrastructure.statemachine.spring.aop;

import com.mivimex.infrastructure.statemachine.StateMachine;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineEvent;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineState;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineTable;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineTableId;
import com.mivimex.infrastructure.statemachine.example.StateMachineExample;
import com.mivimex.infrastructure.statemachine.example.StateMachineExample.FlowCard;
import com.mivimex.infrastructure.statemachine.spring.ContextWrapper;
import com.mivimex.infrastructure.statemachine.spring.StateMachineHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * @description: 注解事件经切面读取、转换并写回实体状态
 */
class EventPosterAspectTest {

    enum S { NEW, PAID }

    /**
     * 表名、列名取注解值
     */
    @StateMachineTable("t_card")
    static class Card {

        @StateMachineTableId("card_no")
        private String id;

        @StateMachineState("status")
        private String state;
    }

    public static class CardService {

        @StateMachineEvent(machineBeanId = "machine", event = "PAY", entityClass = Card.class,
                idValueExpression = "#id", directUpdatingState = true)
        public String pay(String id) {
            return StateMachineHolder.getCurrentState() + "->" + StateMachineHolder.getNextState();
        }

        @StateMachineEvent(machineBeanId = "machine", event = "PAY", entityClass = FlowCard.class,
                idValueExpression = "#id")
        public String payFlowCard(String id) {
            return StateMachineHolder.getCurrentState() + "->" + StateMachineHolder.getNextState();
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class Config {

        @Bean
        ContextWrapper contextWrapper() {
            return new ContextWrapper();
        }

        @Bean
        EventPosterAspect eventPosterAspect() {
            return new EventPosterAspect();
        }

        @Bean
        DataSource dataSource() throws SQLException {
            // Row 1 of t_card starts in NEW and row 3 already in PAID, with no row 2; flow_card
            // row 1 starts in NEW. Each string holds two statements separated by a semicolon.
            return StateMachineExample.h2DataSource("aspect",
                    "CREATE TABLE t_card (card_no VARCHAR(8), status VARCHAR(8)); INSERT INTO t_card VALUES ('1', 'NEW'), ('3', 'PAID')",
                    "CREATE TABLE flow_card (flow_card_id VARCHAR(8), current_state VARCHAR(8)); INSERT INTO flow_card VALUES ('1', 'NEW')");
        }

        @Bean
        StateMachine machine() {
            // Only PAY from NEW leads anywhere, to PAID, so a PAID row has no next state.
            return new StateMachine.Builder().initialState(S.NEW)
                    .configureTransitions().source(S.NEW).target(S.PAID).event("PAY").and()
                    .build();
        }

        @Bean
        CardService cardService() {
            return new CardService();
        }
    }

    /**
     * Created once in start and closed in stop, so all tests share the beans and the database.
     */
    private static AnnotationConfigApplicationContext context;

    private static CardService service;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        service = context.getBean(CardService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static String state(String sql) throws SQLException {
        try (Connection connection = context.getBean(DataSource.class).getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row, or null if the query matches no row.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    @Test
    void directUpdatingWritesNextStateByAnnotatedNames() throws SQLException {
        // Row 1 reads NEW and the next state is PAID; directUpdatingState makes the row itself
        // become PAID.
        assertEquals("NEW->PAID", service.pay("1"));
        assertEquals("PAID", state("SELECT status FROM t_card WHERE card_no = '1'"));
        assertEquals("PAID", StateMachineHolder.getCurrentState());
    }

    @Test
    void directUpdatingWithoutTransitionKeepsStoredState() throws SQLException {
        // From PAID, PAY has no transition, so the next state is null and the stored PAID is left
        // alone.
        assertEquals("PAID->null", service.pay("3"));
        assertEquals("PAID", state("SELECT status FROM t_card WHERE card_no = '3'"));
    }

    @Test
    void withoutDirectUpdatingRowStaysAndMachineMovesByCamelCaseNames() throws SQLException {
        assertEquals("NEW->PAID", service.payFlowCard("1"));
        // Without directUpdatingState the stored row stays NEW, even though the holder's machine
        // has moved to PAID.
        assertEquals("NEW", state("SELECT current_state FROM flow_card WHERE flow_card_id = '1'"));
        assertEquals("PAID", StateMachineHolder.getCurrentState());
    }

    @Test
    void idWithoutRowJustRunsMethod() {
        // A clone is preset in PAID so the bean machine is not changed. Card 2 has no row, and the
        // method still runs with the preset machine, giving PAID->null.
        StateMachine held = context.getBean(StateMachine.class).cloneSelf();
        held.setCurrentState(S.PAID);
        StateMachineHolder.setStateMachine(held);
        assertEquals("PAID->null", service.pay("2"));
        assertEquals("PAID", StateMachineHolder.getCurrentState());
    }
}
