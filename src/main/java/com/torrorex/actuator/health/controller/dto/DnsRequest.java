/*
 * Single-property bean whose host selects which DNS cache entry to clear.
 */
package com.torrorex.actuator.health.controller.dto;

/**
 * dns 缓存清除请求，host 为空时清除全部
 */
public class DnsRequest {
    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
