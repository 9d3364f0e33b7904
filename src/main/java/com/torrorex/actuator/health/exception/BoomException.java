/*
 * Unchecked exception carrying only a message, so no throws declaration is needed.
 */
package com.torrorex.actuator.health.exception;

/**
 * 模拟健康检查挂掉时抛出的异常
 */
public class BoomException extends RuntimeException {

    public BoomException(String message) {
        super(message);
    }
}
