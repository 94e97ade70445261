/*
 * Runnable Spring example: an in-memory H2 table, flow_card, holds two cards in NEW, and service
 * methods annotated with state machine events move them through the flowCardMachine bean. The
 * aspect bean intercepts the annotated calls on the service bean. The registrar collects the
 * provider's notifyShipped action, which the PAID to SHIPPED transition names. main pays card 1,
 * ships it, pays card 2, then prints every row to show the stored states.
 */
package com.mivimex.infrastructure.statemachine.example;

import com.mivimex.infrastructure.statemachine.StateMachine;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineAction;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineActionProvider;
import com.mivimex.infrastructure.statemachine.annotation.StateMachineEvent;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineState;
import com.mivimex.infrastructure.statemachine.annotation.persistent.StateMachineTableId;
import com.mivimex.infrastructure.statemachine.spring.ContextWrapper;
import com.mivimex.infrastructure.statemachine.spring.StateMachineActionRegistrar;
import com.mivimex.infrastructure.statemachine.spring.StateMachineHolder;
import com.mivimex.infrastructure.statemachine.spring.aop.EventPosterAspect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * @description: 示例：订单表 flow_card 经注解事件从 NEW 支付到 PAID，再发货到 SHIPPED
 */
@Configuration
@EnableAspectJAutoProxy
public class StateMachineExample {

    public enum CardState { NEW, PAID, SHIPPED }

    /**
     * 表名、列名由驼峰转下划线: flow_card, flow_card_id, current_state
     */
    public static class FlowCard {

        /**
         * Marks the row key; its camel-case name becomes the flow_card_id column created in
         * dataSource.
         */
        @StateMachineTableId
        private Long flowCardId;

        @StateMachineState
        private String currentState;
    }

    public static class FlowCardService {

        /**
         * The expression #id refers to the method parameter id, so pay(1L) targets row 1.
         * directUpdatingState asks for the new state to be written back to the row, as the aspect
         * test checks.
         */
        @StateMachineEvent(machineBeanId = "flowCardMachine", event = "PAY", entityClass = FlowCard.class,
                idValueExpression = "#id", directUpdatingState = true)
        public void pay(Long id) {
            printStates("pay", id);
        }

        @StateMachineEvent(machineBeanId = "flowCardMachine", event = "SHIP", entityClass = FlowCard.class,
                idValueExpression = "#id", directUpdatingState = true)
        public void ship(Long id) {
            printStates("ship", id);
        }

        private void printStates(String action, Long id) {
            // Reads the current and next states that the holder exposes while the intercepted call
            // runs.
            System.out.println(action + " card " + id + ": " + StateMachineHolder.getCurrentState() + " -> " + StateMachineHolder.getNextState());
        }
    }

    @StateMachineActionProvider
    public static class FlowCardActions {

        /**
         * The value is the action ID named by flowCardMachine's SHIP transition.
         */
        @StateMachineAction("notifyShipped")
        public void notifyShipped(StateMachine stateMachine) {
            System.out.println("action notifyShipped: state " + stateMachine.getCurrentState() + ", args " + Arrays.toString(stateMachine.getContextArgs()));
        }
    }

    @Bean
    public static StateMachineActionRegistrar stateMachineActionRegistrar() {
        return new StateMachineActionRegistrar();
    }

    @Bean
    public ContextWrapper contextWrapper() {
        return new ContextWrapper();
    }

    @Bean
    public EventPosterAspect eventPosterAspect() {
        return new EventPosterAspect();
    }

    @Bean
    public DataSource dataSource() throws SQLException {
        // Rows 1 and 2 both start in NEW, the machine's initial state.
        return h2DataSource("example", "CREATE TABLE flow_card (flow_card_id BIGINT PRIMARY KEY, current_state VARCHAR(16))",
                "INSERT INTO flow_card VALUES (1, 'NEW'), (2, 'NEW')");
    }

    /**
     * 内存 H2 数据源，执行给定的建表与数据语句
     */
    public static DataSource h2DataSource(String name, String... sqls) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this setup connection
        // closes; without it the table would vanish before the beans used it. Distinct names keep
        // the example and the tests in separate databases.
        dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Statements run in the given order on one statement object; the first one that fails
            // throws SQLException and stops the rest.
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
        return dataSource;
    }

    @Bean
    public StateMachine flowCardMachine() {
        return new StateMachine.Builder()
                .initialState(CardState.NEW)
                .configureTransitions().source(CardState.NEW).target(CardState.PAID).event("PAY").and()
                .configureTransitions().source(CardState.PAID).target(CardState.SHIPPED).event("SHIP").actionId("notifyShipped").and()
                .build();
    }

    @Bean
    public FlowCardService flowCardService() {
        return new FlowCardService();
    }

    @Bean
    public FlowCardActions flowCardActions() {
        return new FlowCardActions();
    }

    public static void main(String[] args) throws SQLException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(StateMachineExample.class)) {
            FlowCardService service = context.getBean(FlowCardService.class);
            // By the configured transitions, card 1 goes from NEW to PAID and then from PAID to
            // SHIPPED, which names notifyShipped; card 2 only goes from NEW to PAID.
            service.pay(1L);
            service.ship(1L);
            service.pay(2L);
            try (Connection connection = context.getBean(DataSource.class).getConnection();
                 ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM flow_card ORDER BY flow_card_id")) {
                while (resultSet.next()) {
                    // Columns 1 and 2 are flow_card_id and current_state, in the order the table
                    // was created.
                    System.out.println("flow_card " + resultSet.getLong(1) + ": " + resultSet.getString(2));
                }
            }
        }
    }
}
