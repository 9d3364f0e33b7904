/*
 * Exposes the Spring Cloud Commons local-address helper, configured by InetUtilsProperties, as a
 * type in this package.
 */
package com.torrorex.actuator.common;

import com.torrorex.actuator.consul.InetUtilsProperties;

/**
 * 本机网络地址工具，由 spring-cloud-commons 提供
 */
public class InetUtils extends org.springframework.cloud.commons.util.InetUtils {

    public InetUtils(InetUtilsProperties properties) {
        super(properties);
    }
}
