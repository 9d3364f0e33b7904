/*
 * Holds the name, invoked method, arguments, target object and target class, set once in the
 * constructor and read back through getters, so a SpEL expression can reach them as properties of
 * #root.
 */
package com.torrorex.actuator.common;

import java.lang.reflect.Method;

/**
 * spel 表达式的根对象，表达式中可用 #root.method #root.args 等
 */
public class SpelExpressionRootObject {
    private final Object name;
    private final Method method;
    private final Object[] args;
    private final Object target;
    private final Class<?> targetClass;

    public SpelExpressionRootObject(Object name, Method method, Object[] args, Object target, Class<?> targetClass) {
        this.name = name;
        this.method = method;
        this.args = args;
        this.target = target;
        this.targetClass = targetClass;
    }

    public Object getName() {
        return name;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Returns the very array given to the constructor, so element changes are seen by every
     * reader.
     */
    public Object[] getArgs() {
        return args;
    }

    public Object getTarget() {
        return target;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }
}
