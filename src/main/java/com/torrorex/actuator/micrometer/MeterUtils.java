/*
 * Static holder for the MeterRegistry, MeterConfig and PercentageSampler, plus builders for
 * gauges, counters, timers and long task timers. Most builders append the configured extension
 * tags after the caller's tags. The config and sampler are set by MicrometerAutoConfiguration's
 * constructor, and the registry through its MeterBinder bean. It also decides whether a successful
 * call should be recorded under a MeterSuccessWay, using fingerprint checks in
 * RecordKeyThreadHolder.
 */
package com.torrorex.actuator.micrometer;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AtomicDouble;
import com.torrorex.actuator.micrometer.aspect.RecordKeyThreadHolder;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;
import com.torrorex.actuator.micrometer.config.MeterTimerConfigProp;
import com.torrorex.actuator.micrometer.sampler.PercentageSampler;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.lang.Nullable;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * 监控的统一封装工具
 *
 */
public class MeterUtils {
    //fn: function，方法名称;
    public static final String FUN_TAG_NAME = "fn";
    //mt: meter type, 指标类型，
    public static final String METER_TYPE_TAG_NAME = "mt";
    /**
     * Values for the mt tag. In the code here, only the manual value is used, by
     * ManualMeterExceptionUtil.
     */
    public static final String METER_TYPE_ANNNOTATION = "a";
    public static final String METER_TYPE_SCAN_PACKAGE = "s";
    public static final String METER_TYPE_MANUAL = "m";

    /**
     * 私有静态引用
     */
    private static MeterRegistry meterRegistry;

    /**
     * 配置引用，从配置中生成的引用
     */
    private static MeterConfig meterConfig;

    /**
     * 采样引用
     */
    private static PercentageSampler sampler;

    public static MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    public static MeterConfig getMeterConfig() {
        return meterConfig;
    }

    public static PercentageSampler getSampler() {
        return sampler;
    }

    /**
     * 创建采样
     */
    public static void createSampler(MeterConfig config) {
        // A null config gives a sampling percentage of 1.0.
        double percentage = 1.0;
        if (config != null) {
            percentage = config.getSampler();
        }
        sampler = new PercentageSampler(percentage);
    }

    public static void setMeterRegistry(MeterRegistry meterRegistry) {
        MeterUtils.meterRegistry = meterRegistry;
    }

    public static void setMeterConfig(MeterConfig meterConfig) {
        // A null config is replaced by a default one that has timer properties, so timer() can
        // read getTimer().
        if (meterConfig == null) {
            //默认生成一个空对象
            meterConfig = new MeterConfig();
            meterConfig.setTimer(new MeterTimerConfigProp());
        }
        MeterUtils.meterConfig = meterConfig;
    }

    /*
    Gauge 是一个指标计算值的真实读表，
        多次调用将得到多个值，
        而且Gauge是弱引用，Gauge对象可能存在也可能被回收，你可以在任意时间点获取或者使用collect获取全部Gauge的值。
    Counter 是一个递增型的计数器，这个度量只能增长不能减少。比如常见的计数器用于统计某个接口的访问次数
    Timer Timer可以用来统计一次操作的耗时以及计算操作速率，使用这个相当于手动实现 timer输出指标 -> [操作耗时, 操作速率]
    Distruibution 一个统计值的分布， 使用直方图等方式统计时间段被落在某个分区的次数，例如300毫秒，将会落在 （1毫秒 ~ 500毫秒） 的时间段中
    DistributionSummary计算时间的分布，只是使用percentile来记录。这次的名称将会带有 [histogram] 的后缀。使用ServiceLevelObjectives可以为时间分布桶设置边界值，同样的使用多个桶来记录数据。
    LongTaskTimer 和 Timer不同， 他可以记录一个任务的耗时以及计算任务数量，通常用来为长任务计时，需要注意的是他会产出大量的度量指标。
     */

    /**
     * 生成Guage计数器，不附加扩展tags
     */
    public static <T> void gauge(String meterName, String description, @Nullable T obj, ToDoubleFunction<T> f, String... tags) {
        // Unlike the other builders, this one uses the tags as given, without extension tags or
        // the pair check. Null tags become empty.
        if (tags == null) {
            tags = new String[0];
        }
        Gauge.builder(meterName, obj, f).tags(tags).description(description).register(meterRegistry);
    }

    /**
     * The gauge reads doubleValue() from the given number, and the same number is returned to the
     * caller.
     */
    public static <T extends Number> T gauge(String meterName, String description, @Nullable T number, String... tags) {
        Gauge.builder(meterName, number, Number::doubleValue).tags(getTagsWithExt(tags)).description(description).register(meterRegistry);
        return number;
    }

    public static AtomicDouble gauge(String meterName, String description, String... tags) {
        // The gauge starts at 0, and the caller changes its value through the returned
        // AtomicDouble.
        AtomicDouble number = new AtomicDouble(0);
        Gauge.builder(meterName, number, Number::doubleValue).tags(getTagsWithExt(tags)).description(description).register(meterRegistry);
        return number;
    }

    /**
     * 生成计数类型
     */
    public static Counter counter(String schemeName, String description, String... tags) {
        return Counter.builder(schemeName).tags(getTagsWithExt(tags)).description(description).register(meterRegistry);
    }

    /**
     * 生成Timer时钟
     */
    public static Timer timer(String schemeName, String description, String... tags) {
        // Histogram publishing and the percentile list both come from the config's timer
        // properties.
        return Timer.builder(schemeName).tags(getTagsWithExt(tags)).description(description).publishPercentileHistogram(meterConfig.getTimer().isPercentileHistogram()).publishPercentiles(meterConfig.getTimer().getPercentiles()).register(meterRegistry);
    }

    /**
     * 生成Timer时钟 percentileHistogram不用
     */
    public static Timer zeroTimer(String schemeName, String description, String... tags) {
        // No percentiles are set and the histogram is off.
        return Timer.builder(schemeName).tags(getTagsWithExt(tags)).description(description).publishPercentileHistogram(false).register(meterRegistry);
    }

    /**
     * 生成LongTaskTimer
     */
    public static LongTaskTimer longTaskTimer(String schemeName, String description, String... tags) {
        return LongTaskTimer.builder(schemeName).tags(getTagsWithExt(tags)).description(description).register(meterRegistry);
    }

    /**
     * 生成带扩展tags的新tags,检测tags是否成对（k/v）
     */
    private static String[] getTagsWithExt(String... tags) {
        if (tags == null) {
            tags = new String[0];
        }

        List<String> tagList = Lists.newArrayList(tags);

        //如果是奇数会出现没有成对的现象
        if (tagList.size() % 2 != 0) {
            throw new IllegalArgumentException("tags " + tagList.toString() + "is not with k/v");
        }

        if (meterConfig.getExtTags() != null) {
            // The ext-tags string "env,prod,zone,a" splits into two pairs, which are appended
            // after the caller's tags. An odd count throws.
            String[] extTags = meterConfig.getExtTags().split(",");
            if (extTags.length % 2 != 0) {
                throw new IllegalArgumentException("yvan.meter.ext-tags " + meterConfig.getExtTags() + "is not with k/v");
            }

            tagList.addAll(Lists.newArrayList(extTags));
        }

        //返回数据
        String[] tagsResult = new String[tagList.size()];
        return tagList.toArray(tagsResult);
    }

    /**
     * 是否需要成功时记录
     *
     * @param fingerprint 成功时的指纹，可以是类名或方法名
     * @return 是否需要记录
     */
    public static boolean ifNeedRecordWhenSuccess(String fingerprint) {
        // Uses the success way from the config.
        return ifNeedRecordWhenSuccess(fingerprint, meterConfig.getMeterSuccessWay());
    }

    /**
     * 是否需要成功时记录
     *
     * @param fingerprint    成功时的指纹，可以是类名或方法名
     * @param meterSuccessWay 用于手动调用时指定成功策略
     * @return 是否需要记录
     */
    public static boolean ifNeedRecordWhenSuccess(String fingerprint, MeterSuccessWay meterSuccessWay) {
        boolean needRecord = false;

        // Parent records when the first-fingerprint check passes, LastChild when the
        // last-fingerprint check passes, and All always records. A null way throws
        // NullPointerException at the switch.
        switch (meterSuccessWay) {
            case Parent:
                if (RecordKeyThreadHolder.firstFingerprintCheck(fingerprint)) {
                    needRecord = true;
                }
                break;

            case LastChild:
                if (RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
                    needRecord = true;
                }
                break;

            case All:
                needRecord = true;
                break;

            default: {
                needRecord = false;
            }
        }

        return needRecord;
    }
}
