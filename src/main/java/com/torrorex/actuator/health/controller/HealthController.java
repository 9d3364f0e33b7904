/*
 * Test endpoints for health checks and networking. /ok fails while the static IS_BOOM_DOWN flag is
 * set, and /boom sets or clears that flag. Two endpoints clear or show the JVM DNS cache through
 * DnsUtils and also report the DNS TTL system properties. /rest-test probes outbound and local
 * HTTP access. /time echoes a client time together with server timestamps around a short sleep.
 * IS_BOOM_DOWN is one static value shared by all requests.
 */
package com.torrorex.actuator.health.controller;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.DnsUtils;
import com.torrorex.actuator.common.Utils;
import com.torrorex.actuator.health.controller.dto.BoomRequest;
import com.torrorex.actuator.health.controller.dto.DnsRequest;
import com.torrorex.actuator.health.exception.BoomException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 健康检测controller
 * 示例controller，测试用
 *
 */
@RestController
@RequestMapping(value = "/")
public class HealthController {
    /**
     * 用于boom开关，模拟时候健康检查挂了或好了
     */
    public static boolean IS_BOOM_DOWN = false;

    /**
     * 模拟健康检查的url
     */
    @RequestMapping(value = "/ok", method = RequestMethod.GET)
    public String ok() {
        // Throwing instead of returning makes the health check fail until /boom sets the flag back
        // to false.
        if (IS_BOOM_DOWN) {
            throw new BoomException("already boom down for heath check");
        } else {
            return "ok";
        }
    }

    /**
     * 一个boom的控制阀，好来模拟health check的状态
     */
    @RequestMapping(value = "/boom", method = RequestMethod.POST)
    public String boom(@RequestBody BoomRequest request) {
        IS_BOOM_DOWN = request.isBoom();
        return "boom is " + IS_BOOM_DOWN;
    }

    /**
     * 更新dns的接口
     */
    @RequestMapping(value = "/dns/clean", method = RequestMethod.POST)
    public Map<String, Object> dnsRefresh(@RequestBody(required = false) DnsRequest request) {
        Map<String, Object> result = new HashMap<>(1);
        // A missing body passes null to Utils.asString. An empty result clears the whole cache;
        // otherwise only that host's entry is cleared.
        String host = Utils.asString(request != null ? request.getHost() : null);

        boolean success;

        if (StringUtils.isEmpty(host)) {
            success = DnsUtils.cleanCacheAll();
        } else {
            success = DnsUtils.cleanCache(host);
        }

        result.put("success", success);

        return result;
    }

    /**
     * 获取jvm dns缓存
     */
    @RequestMapping(value = "/dns/get", method = RequestMethod.GET)
    public Map<String, Object> dnsGet(@RequestParam(required = false, value = "host") String host) {
        Map<String, Object> result = new HashMap<>(1);

        boolean success = true;

        // When the map is null, success becomes false, but the TTL properties are still added
        // below.
        Map<String, String[]> data = DnsUtils.getCacheMapToDisplay(DnsUtils.getCacheMap());

        if (data != null) {
            if (StringUtils.isEmpty(host)) {
                result.put("data", data);
            } else {
                // For one host the addresses are rendered with Arrays.toString. An unknown host
                // puts null data while success stays true.
                String[] hostData = data.getOrDefault(host, null);
                result.put("data", hostData != null ? Arrays.toString(hostData) : null);
            }
        } else {
            success = false;
        }

        // Properties that are not set are reported with a null value.
        List<String> ttlParamNames = Lists.newArrayList("networkaddress.cache.ttl",
                "sun.net.inetaddr.ttl", "networkaddress.cache.negative.ttl",
                "sun.net.inetaddr.negative.ttl");

        for (String ttlParamName : ttlParamNames) {
            result.put(ttlParamName, System.getProperty(ttlParamName));
        }

        result.put("success", success);

        return result;
    }

    /**
     * 测试接口，用于检测服务所在的网络 外网访问及私有net中访问
     */
    @RequestMapping(value = "/rest-test", method = RequestMethod.GET)
    public Map<String, Object> restTest() {
        // A new RestTemplate is built for each request.
        RestTemplate template = new RestTemplate();

        Map<String, Object> result = new LinkedHashMap<>();

        // 外网访问
        String outsideContent = template.getForObject("http://www.baidu.com", String.class);


        // RestTemplate throws on connection errors and 4xx/5xx responses, so "fail" is recorded
        // only for an empty body. Other failures propagate out of the endpoint.
        if (StringUtils.isEmpty(outsideContent)) {
            result.put("outside", "fail");
        } else {
            result.put("outside", "success");
        }

        // 模拟内部访问
        String innerContent = template.getForObject("http://localhost:" + 8080 + "/ok", String.class);

        // The local probe always targets port 8080 and /ok, whatever port the server uses. While
        // boom is down, /ok errors and the call throws.
        if (StringUtils.isEmpty(innerContent)) {
            result.put("inner", "fail");
        } else {
            result.put("inner", "success");
        }

        // success is always true once both probes returned.
        result.put("success", true);

        return result;
    }

    /**
     * 模拟上次请求消耗的时间
     */
    @RequestMapping(value = "/time", method = RequestMethod.GET)
    public Map<String, Long> time(Long t1) {
        // t1 is bound from the request parameter of the same name and is null when absent.
        Map<String, Long> timeRp = new LinkedHashMap<>();

        timeRp.put("t1", t1);

        long start = System.currentTimeMillis();

        try {
            // The 10 ms sleep stands for request work. An interrupt is only printed and the method
            // continues.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long cost = System.currentTimeMillis() - start;

        // t2 is the start time and t3 the end time. With start 1000 and cost 10, t3 is 1010.
        timeRp.put("t2", start);
        timeRp.put("t3", start + cost);

        return timeRp;
    }

}
