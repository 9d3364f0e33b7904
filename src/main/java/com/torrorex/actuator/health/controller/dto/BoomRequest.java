/*
 * Holds one boolean flag, false until set, read and written through a getter and setter pair.
 */
package com.torrorex.actuator.health.controller.dto;

/**
 * boom 开关请求
 */
public class BoomRequest {
    private boolean boom;

    public boolean isBoom() {
        return boom;
    }

    public void setBoom(boolean boom) {
        this.boom = boom;
    }
}
