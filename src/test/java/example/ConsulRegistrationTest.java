/*
 * Boots the example application against a Consul agent stub and checks three things: the starter's
 * auto-configurations and the health controller are loaded, the service is registered with its
 * host address, port and HTTP check, and it is registered again after the agent drops it. The
 * property source starts the stub before the context exists, so the Consul client is pointed at
 * the stub's port. The agent's HTTP API is then read and changed through a plain RestTemplate.
 */
package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.actuator.common.InetUtils;
import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.health.controller.HealthController;
import com.torrorex.actuator.micrometer.MicrometerAutoConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

/**
 * 示例应用启动时经 spring.factories 载入 starter，并注册到 stubs/ 下的 consul agent 替身
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "spring.cloud.consul.discovery.health-check-critical-timeout=1s")
class ConsulRegistrationTest {
    /**
     * This is static because the static property-source method fills it before any test instance
     * exists, and url() reads it later.
     */
    private static int agentPort;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private InetUtils inetUtils;

    private final RestTemplate agent = new RestTemplate();

    @DynamicPropertySource
    static void agent(DynamicPropertyRegistry registry) throws Exception {
        agentPort = Stub.start("consul_agent.py");
        registry.add("spring.cloud.consul.port", () -> agentPort);
    }

    @Test
    void loadsTheStarterThroughItsRegistration() {
        assertThat(context.getBeanNamesForType(MicrometerAutoConfiguration.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(ConsulDiscoveryAutoConfiguration.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(HealthController.class)).hasSize(1);
    }

    @Test
    void registersWithTheAgentAtStart() {
        String address = inetUtils.findFirstNonLoopbackHostInfo().getIpAddress();
        Map<String, Object> service = services().get("example-" + address + "-8080");

        assertThat(service).containsEntry("Service", "example").containsEntry("Address", address).containsEntry("Port", 8080);
        // "DeregisterCriticalServiceAfter" of 1s comes from the health-check-critical-timeout
        // property set on @SpringBootTest. The check URL points at the /ok endpoint.
        assertThat((Map<String, Object>) service.get("Check")).containsEntry("HTTP", "http://" + address + ":8080/ok")
                .containsEntry("Interval", "10s").containsEntry("DeregisterCriticalServiceAfter", "1s");
    }

    @Test
    void registersAgainOnceTheAgentLosesIt() throws Exception {
        // Any registered id will do; this takes the first one the agent lists.
        String id = services().keySet().iterator().next();
        agent.put(url("/v1/agent/service/deregister/" + id), null);
        assertThat(services()).doesNotContainKey(id);

        // Gives the application 1.5 s to register again; the assertion fails if it takes longer.
        Thread.sleep(1500);
        assertThat(services()).containsKey(id);
    }

    private Map<String, Map<String, Object>> services() {
        // The agent answers with a JSON object keyed by service id, so each value is that
        // service's fields.
        return agent.getForObject(url("/v1/agent/services"), Map.class);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + agentPort + path;
    }
}
