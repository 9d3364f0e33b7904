/*
 * Holds the Consul agent connection under spring.cloud.consul, defaulting to localhost and 8500,
 * the agent's standard HTTP port.
 */
package com.torrorex.actuator.consul;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * consul agent 的连接配置
 */
@ConfigurationProperties("spring.cloud.consul")
public class ConsulProperties {
    /**
     * consul agent 的地址
     */
    private String host = "localhost";
    /**
     * consul agent 的端口
     */
    private int port = 8500;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
