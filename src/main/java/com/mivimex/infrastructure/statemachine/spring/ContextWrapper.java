package com.mivimex.infrastructure.statemachine.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @description: Context 包装器，用于无法被 Spring IOC 管理的 Bean 注入其他依赖 Bean 以获取依赖 Bean 实例
 */
public class ContextWrapper implements ApplicationContextAware {

    /**
     * Stays null until Spring calls setApplicationContext on a registered instance. The last
     * context set replaces any earlier one.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        ContextWrapper.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
