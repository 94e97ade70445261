/*
 * Small string helpers; camelToUnderline turns camel-case names into underscore-separated lower
 * case.
 */
package com.mivimex.infrastructure.statemachine.util;

/**
 * @description: 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String str) {
        return null != str && !str.isEmpty();
    }

    /**
     * 驼峰转下划线风格: FlowCard -> flow_card; currentState -> current_state
     */
    public static String camelToUnderline(String str) {
        // Each uppercase letter after the first character gets an underscore before it, so
        // flowCardId gives flow_card_id and ID gives i_d. A null argument throws
        // NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
