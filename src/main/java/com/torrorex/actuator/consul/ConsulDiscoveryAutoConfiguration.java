/*
 * Active only when spring.cloud.consul.enabled is true. It builds the Consul client and property
 * beans, then registers this application with the Consul agent once, when the NewService bean is
 * created. A single-thread scheduler later checks whether the agent still lists the service id and
 * registers it again if not. The newServiceId field is shared: the bean method and ReRegisterTask
 * write it, and ReRegisterTask reads it on the scheduler thread. The scheduler bean takes
 * NewService as a parameter, so registration always happens before the check is scheduled.
 */
package com.torrorex.actuator.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.agent.model.Service;
import com.torrorex.actuator.common.InetUtils;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.Map;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
@EnableConfigurationProperties(InetUtilsProperties.class)
@ConditionalOnProperty(prefix = "spring.cloud.consul", name = "enabled", havingValue = "true", matchIfMissing = false)
public class ConsulDiscoveryAutoConfiguration {

    @Autowired
    private ApplicationContext context;
    /**
     * springboot 是否配置了 web starter的配置信息
     */
    @Autowired(required = false)
    private ServerProperties server;
    /**
     * 服务提供端注册的端口号
     */
    private int port = 0;
    /**
     * 之前注册的service id, 用在重注册时检测实例是否仍然存在
     */
    private String newServiceId;


    @Bean
    @ConditionalOnMissingBean
    public InetUtils inetUtils(InetUtilsProperties properties) {
        return new InetUtils(properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsulProperties consulProperties() {
        return new ConsulProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsulDiscoveryProperties consulDiscoveryProperties(InetUtils inetUtils) {
        return new ConsulDiscoveryProperties(inetUtils);
    }

    // 没使用autoregistry，自己继承启动
    @Bean
    public ConsulClient consulClient(ConsulProperties consulProperties) {
        return new ConsulClient(consulProperties.getHost(), consulProperties.getPort());
    }

    // 注册服务，每次都触发更新信息进行注册
    @Bean(value = "consulRegistrationService")
    @ConditionalOnMissingBean
    public NewService newService(ConsulClient client, ConsulDiscoveryProperties properties) {
        ConsulAutoRegistration registration = new ConsulAutoRegistration();
        // The port must be on the properties before ConsulAutoRegistration builds the NewService
        // from them.
        properties.setPort(findPort());
        NewService newService = registration.registration(context, properties);
        // The id is kept so the re-register check can look it up in the agent's service map.
        newServiceId = newService.getId();
        client.agentServiceRegister(newService);
        return newService;
    }

    private int findPort() {
        // 该容器的配置值
        int localServerPort = this.port;

        // The port field starts at 0, so this branch decides the port. For example,
        // server.port=9000 gives 9000, while a missing, null or non-positive server port gives
        // 8080.
        if (localServerPort <= 0) {
            // springboot 的 web配置值，未配置或不大于0时默认是8080
            localServerPort = (this.server != null && this.server.getPort() != null && this.server.getPort() > 0 ? this.server.getPort() : 8080);
        }
        return localServerPort;
    }

    /**
     * 服务容错处理，快速重新注册，保证服务不丢失
     * 按 health check critical timeout 的间隔检测服务是否还在consul中，不在则重新注册
     */
    @Bean(value = "consulReRegisterScheduler")
    @ConditionalOnMissingBean
    public TaskScheduler consulReRegisterScheduler(ConsulClient client, ConsulDiscoveryProperties properties, NewService newService) {
        // A single thread means successive runs of the check never overlap.
        TaskScheduler reRegisterScheduler = new ConcurrentTaskScheduler(Executors.newSingleThreadScheduledExecutor());
        // With a blank timeout no task is scheduled, but the scheduler is still returned as a
        // bean.
        if (StringUtils.isNotBlank(properties.getHealthCheckCriticalTimeout())) {
            // The period equals the parsed timeout, so "30s" runs the check every 30000 ms.
            reRegisterScheduler.scheduleAtFixedRate(new ReRegisterTask(client, newService), parseTimeStringToMillis(properties.getHealthCheckCriticalTimeout()));
        }
        return reRegisterScheduler;
    }

    /**
     * 转换字符串到毫秒，支持 m s 格式的时间单位，其他单位按毫秒处理
     */
    private long parseTimeStringToMillis(String timeStr) {
        // The last character is the unit and the rest must parse as a long. For "2m" this gives
        // value 2 and unit "m", so the result is 2 × 60000 = 120000 ms. A fraction such as "1.5m"
        // throws NumberFormatException.
        long value = Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        String unit = timeStr.substring(timeStr.length() - 1).toLowerCase();
        long rp = 1;

        switch (unit) {
            case "s":
                rp *= 1000;
                break;
            case "m":
                rp = rp * 1000 * 60;
                break;
            // Any unit other than s or m leaves the factor at 1, so the number counts as
            // milliseconds.
            default:
                rp = 1;
                break;
        }

        return value * rp;
    }

    /**
     * 重注册任务
     */
    private class ReRegisterTask implements Runnable {
        private ConsulClient client;
        private NewService newService;

        ReRegisterTask(ConsulClient client, NewService newService) {
            this.client = client;
            this.newService = newService;
        }

        @Override
        public void run() {
            // Fetches all services the agent currently holds, keyed by service id.
            Map<String, Service> serviceMap = client.getAgentServices().getValue();
            // When the id is gone, for instance after the agent lost its registrations, the same
            // NewService is sent again.
            if (!serviceMap.containsKey(newServiceId)) {
                client.agentServiceRegister(newService);
                newServiceId = newService.getId();
            }
        }
    }


}
