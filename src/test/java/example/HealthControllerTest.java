/*
 * Drives the health controller over HTTP on the fixed port, with Consul turned off. It covers the
 * boom switch that flips /ok between "ok" and a 500, the DNS cache endpoints for clearing and
 * listing entries, /rest-test reaching an outside and an inner address, and /time echoing the
 * request time and its cost. Outside HTTP traffic goes to a proxy stub through the JVM proxy
 * properties. The boom flag is a static field on the controller, so it is reset after each test
 * and the tests can run in any order.
 */
package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dcm.DnsCacheManipulator;
import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.health.controller.HealthController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * HealthController 的接口，示例应用在 8080 端口，外网经 stubs/ 下的替身代理
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "spring.cloud.consul.enabled=false")
class HealthControllerTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ApplicationContext context;

    @DynamicPropertySource
    static void outsideWeb(DynamicPropertyRegistry registry) throws Exception {
        // These are JVM-wide system properties set before the context starts, so HTTP clients that
        // honour them send outside calls to the stub. They stay set for the rest of the test JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Stub.start("outside_web.py")));
    }

    @AfterEach
    void healthy() {
        // IS_BOOM_DOWN is static and outlives the test, so a failing boom test would otherwise
        // leave /ok returning 500 for the next one.
        HealthController.IS_BOOM_DOWN = false;
    }

    @Test
    void leavesConsulOutWhenDisabled() {
        // Only the spring.cloud.consul.enabled=false property in @SpringBootTest causes this.
        assertThat(context.getBeanNamesForType(ConsulDiscoveryAutoConfiguration.class)).isEmpty();
    }

    @Test
    void boomSwitchesTheHealthCheck() {
        assertThat(rest.getForObject("/ok", String.class)).isEqualTo("ok");
        // The map is sent as JSON {"boom":true}, and the reply echoes the new value as text.
        assertThat(rest.postForObject("/boom", Collections.singletonMap("boom", true), String.class)).isEqualTo("boom is true");
        assertThat(rest.getForEntity("/ok", String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.postForObject("/boom", Collections.singletonMap("boom", false), String.class)).isEqualTo("boom is false");
        assertThat(rest.getForObject("/ok", String.class)).isEqualTo("ok");
    }

    @Test
    void dnsCleanRemovesOneHostOrTheWholeCache() {
        // This writes entries straight into the JVM's DNS cache, so no real name resolution is
        // needed.
        DnsCacheManipulator.setDnsCache("a.test", "127.0.0.2");
        DnsCacheManipulator.setDnsCache("b.test", "127.0.0.3");

        // A named host removes only that entry; b.test must survive.
        assertThat(rest.postForObject("/dns/clean", Collections.singletonMap("host", "a.test"), Map.class)).containsEntry("success", true);
        assertThat(DnsCacheManipulator.getDnsCache("a.test")).isNull();
        assertThat(DnsCacheManipulator.getDnsCache("b.test")).isNotNull();

        // An empty host clears the whole cache. A request with no body at all, further down, does
        // the same.
        assertThat(rest.postForObject("/dns/clean", Collections.singletonMap("host", ""), Map.class)).containsEntry("success", true);
        assertThat(DnsCacheManipulator.getDnsCache("b.test")).isNull();

        DnsCacheManipulator.setDnsCache("b.test", "127.0.0.3");
        assertThat(rest.postForObject("/dns/clean", null, Map.class)).containsEntry("success", true);
        assertThat(DnsCacheManipulator.getDnsCache("b.test")).isNull();
    }

    @Test
    void dnsGetShowsTheCache() {
        DnsCacheManipulator.setDnsCache("a.test", "127.0.0.2", "127.0.0.3");

        Map<String, Object> all = rest.getForObject("/dns/get", Map.class);
        // Without a host the data is a map from each host to its address list. With ?host= the
        // data is that list rendered as one string.
        assertThat((Map<String, Object>) all.get("data")).containsEntry("a.test", List.of("127.0.0.2", "127.0.0.3"));
        // The four TTL keys are always reported alongside the data.
        assertThat(all).containsKeys("networkaddress.cache.ttl", "sun.net.inetaddr.ttl",
                "networkaddress.cache.negative.ttl", "sun.net.inetaddr.negative.ttl").containsEntry("success", true);

        assertThat(rest.getForObject("/dns/get?host=a.test", Map.class)).containsEntry("data", "[127.0.0.2, 127.0.0.3]");
    }

    @Test
    void restTestReachesOutsideAndInside() {
        // "outside" goes through the proxy stub, and both calls must answer for success to be
        // true.
        assertThat(rest.getForObject("/rest-test", Map.class))
                .containsEntry("outside", "success").containsEntry("inner", "success").containsEntry("success", true);
    }

    @Test
    void timeAnswersTheRequestTimeAndCost() {
        long before = System.currentTimeMillis();
        // t1 is echoed back, t2 must fall between the client's before and after clocks, and t3
        // must be at least 10 ms after t2.
        Map<String, Number> time = rest.getForObject("/time?t1=5", Map.class);
        long t2 = time.get("t2").longValue();

        assertThat(time.get("t1").longValue()).isEqualTo(5);
        assertThat(t2).isBetween(before, System.currentTimeMillis());
        assertThat(time.get("t3").longValue() - t2).isGreaterThanOrEqualTo(10);
    }
}
