/*
 * Holds the settings under spring.cloud.consul.discovery that ConsulAutoRegistration reads to
 * build the registered service and its health check. The constructor seeds ipAddress from the
 * first non-loopback host found by InetUtils, so that lookup runs as soon as the object is
 * created, and setIpAddress replaces the result afterwards. Port has no default and stays 0 unless
 * set. The interval and critical timeout are kept as duration strings such as 10s and are passed
 * on without being parsed here.
 */
package com.torrorex.actuator.consul;

import com.torrorex.actuator.common.InetUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务注册到 consul 的配置
 */
@ConfigurationProperties("spring.cloud.consul.discovery")
public class ConsulDiscoveryProperties {
    /**
     * 注册的地址，默认为本机第一个非回环地址
     */
    private String ipAddress;
    /**
     * 注册的端口
     */
    private int port;
    /**
     * 注册的标签
     */
    private List<String> tags = new ArrayList<>();
    /**
     * 健康检查的路径
     */
    private String healthCheckPath = "/ok";
    /**
     * 健康检查的间隔
     */
    private String healthCheckInterval = "10s";
    /**
     * 健康检查失败多久后注销，如 30s 1m，同时是重注册检测的间隔，未配置时不重注册
     */
    private String healthCheckCriticalTimeout;

    public ConsulDiscoveryProperties(InetUtils inetUtils) {
        this.ipAddress = inetUtils.findFirstNonLoopbackHostInfo().getIpAddress();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the live list, so adding to it changes the tags that are later registered.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * A null passed here replaces the empty default list.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getHealthCheckPath() {
        return healthCheckPath;
    }

    public void setHealthCheckPath(String healthCheckPath) {
        this.healthCheckPath = healthCheckPath;
    }

    public String getHealthCheckInterval() {
        return healthCheckInterval;
    }

    public void setHealthCheckInterval(String healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }

    public String getHealthCheckCriticalTimeout() {
        return healthCheckCriticalTimeout;
    }

    public void setHealthCheckCriticalTimeout(String healthCheckCriticalTimeout) {
        this.healthCheckCriticalTimeout = healthCheckCriticalTimeout;
    }
}
