package com.torrorex.actuator.consul;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 本机网络地址的配置，由 spring-cloud-commons 提供
 */
@ConfigurationProperties(org.springframework.cloud.commons.util.InetUtilsProperties.PREFIX)
public class InetUtilsProperties extends org.springframework.cloud.commons.util.InetUtilsProperties {
}
