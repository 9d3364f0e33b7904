/*
 * Wraps the dns-cache-manipulator library to clear the JVM's DNS cache, either all of it or one
 * host, and to read it out as a map keyed by host. Library failures are logged and turned into a
 * false or null return instead of an exception, so callers must check the result. getCacheMap
 * feeds getCacheMapToDisplay, which reduces each entry to its IP array, and a null from the first
 * passes through the second as null.
 */
package com.torrorex.actuator.common;

import com.alibaba.dcm.DnsCacheEntry;
import com.alibaba.dcm.DnsCacheManipulator;
import com.alibaba.dcm.DnsCacheManipulatorException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jvm dns 缓存工具，由 dns-cache-manipulator 完成
 * jdk 9 以上需要 --add-opens java.base/java.net=ALL-UNNAMED
 */
public class DnsUtils {
    private final static Logger log = LoggerFactory.getLogger(DnsUtils.class);

    /**
     * 清除全部dns缓存
     */
    public static boolean cleanCacheAll() {
        try {
            DnsCacheManipulator.clearDnsCache();
            return true;
        } catch (DnsCacheManipulatorException ex) {
            log.error("clean jvm dns cache fail", ex);
            return false;
        }
    }

    /**
     * 清除某个host的dns缓存
     */
    public static boolean cleanCache(String host) {
        try {
            DnsCacheManipulator.removeDnsCache(host);
            return true;
        } catch (DnsCacheManipulatorException ex) {
            log.error("clean jvm dns cache of {} fail", host, ex);
            return false;
        }
    }

    /**
     * 获取dns缓存, host -> 缓存项, 失败时返回null
     */
    public static Map<String, DnsCacheEntry> getCacheMap() {
        try {
            Map<String, DnsCacheEntry> cacheMap = new LinkedHashMap<>();
            for (DnsCacheEntry entry : DnsCacheManipulator.listDnsCache()) {
                // Keyed by host: if the listing held two entries for one host, the later would
                // replace the earlier, while LinkedHashMap keeps the listing order.
                cacheMap.put(entry.getHost(), entry);
            }
            return cacheMap;
        } catch (DnsCacheManipulatorException ex) {
            log.error("get jvm dns cache fail", ex);
            return null;
        }
    }

    /**
     * 转换为可显示的 host -> ip 列表
     */
    public static Map<String, String[]> getCacheMapToDisplay(Map<String, DnsCacheEntry> cacheMap) {
        // Lets a failed getCacheMap result flow straight through as null instead of throwing here.
        if (cacheMap == null) {
            return null;
        }
        Map<String, String[]> display = new LinkedHashMap<>();
        cacheMap.forEach((host, entry) -> display.put(host, entry.getIps()));
        return display;
    }
}
