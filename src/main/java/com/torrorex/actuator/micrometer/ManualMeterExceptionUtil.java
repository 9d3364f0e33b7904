/*
 * Records a hand-classified MeterException as a Micrometer timer named after the exception plus
 * ".ept". The tags mark it as a manual meter and can carry the throwing method taken from the
 * stack trace. It relies on MicrometerAutoConfiguration having set the config here and in
 * MeterUtils, and on MeterUtils supplying the sampler and registry. Errors inside recording are
 * logged and swallowed.
 */
package com.torrorex.actuator.micrometer;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.exception.MeterException;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手动异常埋点工具
 *
 * 和注解的区别：不需要包以及名字来确定异常，主要通过人工来分类异常，更加灵活
 *
 */
public class ManualMeterExceptionUtil {

    private final static Logger log = LoggerFactory.getLogger(ManualMeterExceptionUtil.class);

    /**
     * 配置引用
     */
    private static MeterConfig meterConfig;

    /**
     * 配置Setter
     */
    static void setMeterConfig(MeterConfig meterConfig) {
        ManualMeterExceptionUtil.meterConfig = meterConfig;
    }

    /**
     * 以耗时0记录异常，写入不带百分位直方图的timer中
     */
    public static void record(MeterException e) {
        record(0, e);
    }

    /**
     * 统计方法（异常）运行消耗时间，耗时为0时使用不带百分位直方图的timer
     */
    public static void record(long cost, MeterException e) {
        // The sampling check comes first, so a call that is not sampled records nothing.
        if (!MeterUtils.getSampler().isSampled()) {
            return;
        }

        try {
            //1.判断是否启用异常埋点
            if (meterConfig.getManualConfig() != null &&
                    !meterConfig.getManualConfig().isEnable()) {
                // A missing manual config counts as enabled; only an explicit disable stops
                // recording.
                return;
            }

            List<String> resolverTag = Lists.newLinkedList();

            // The stack index must lie inside the trace. With a trace of length 5, index 5 skips
            // the fn tag.
            if (MeterUtils.getMeterConfig().isWithFunctionIntoTag() && e.getStackTrace().length > e.getStackIndex()) {
                //如果需要增加方法栈的信息
                resolverTag.add(MeterUtils.FUN_TAG_NAME);
                StackTraceElement traceElement = e.getStackTrace()[e.getStackIndex()];
                // The fn tag value is "class.method", for example "com.x.OrderService.pay".
                resolverTag.add(String.format("%s.%s", traceElement.getClassName(), traceElement.getMethodName()));
            }

            //异常指标标签
            resolverTag.add(MeterUtils.METER_TYPE_TAG_NAME);
            resolverTag.add(MeterUtils.METER_TYPE_MANUAL);
            //2.获取异常名称并添加 .ept 后缀
            String name = e.getName() + ".ept";
            String description = e.getDescription() + "[e-desc]";
            //附加自定义标签
            if (e.getTags() != null) {
                // Custom tags follow the fn and mt pairs. An odd total makes MeterUtils throw, and
                // the catch below absorbs that.
                resolverTag.addAll(Lists.newArrayList(e.getTags()));
            }
            //3.注册指标
            String[] tags = new String[resolverTag.size()];
            Timer timer;
            // A cost of 0 uses a timer without a percentile histogram. Any other cost uses the
            // timer with the configured histogram and percentiles.
            if (0 == cost) {
                timer = MeterUtils.zeroTimer(name, description, resolverTag.toArray(tags));
            } else {
                timer = MeterUtils.timer(name, description, resolverTag.toArray(tags));
            }

            //4.统计
            timer.record(cost, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log.error("health meter inner error with manual", ex);
            //统计报错不影响接口
        }
    }
}
