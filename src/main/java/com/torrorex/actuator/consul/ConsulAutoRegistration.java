/*
 * Builds the Consul agent service definition for this application from the environment and
 * ConsulDiscoveryProperties, including an HTTP health check that points back at the instance. The
 * service name comes from spring.application.name and falls back to "application".
 */
package com.torrorex.actuator.consul;

import com.ecwid.consul.v1.agent.model.NewService;

import org.springframework.context.ApplicationContext;

/**
 * 根据配置生成注册到 consul 的服务
 */
public class ConsulAutoRegistration {

    public NewService registration(ApplicationContext context, ConsulDiscoveryProperties properties) {
        String name = context.getEnvironment().getProperty("spring.application.name", "application");
        String address = properties.getIpAddress();

        NewService.Check check = new NewService.Check();
        check.setHttp(String.format("http://%s:%d%s", address, properties.getPort(), properties.getHealthCheckPath()));
        check.setInterval(properties.getHealthCheckInterval());
        check.setDeregisterCriticalServiceAfter(properties.getHealthCheckCriticalTimeout());

        NewService service = new NewService();
        // 实例唯一的id
        service.setId(String.format("%s-%s-%d", name, address, properties.getPort()));
        service.setName(name);
        service.setAddress(address);
        service.setPort(properties.getPort());
        service.setTags(properties.getTags());
        service.setCheck(check);
        return service;
    }
}
