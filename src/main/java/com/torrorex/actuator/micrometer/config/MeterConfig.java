/*
 * Holds the settings Spring Boot binds from properties under the yvan.meter prefix. Scalar
 * defaults are function tag on, success way None and sampler 1.0. The timer, package and
 * annotation sections start as fresh objects, so their getters return non-null even when
 * unconfigured, while manualConfig stays null until bound. The aspects call isWithFunctionIntoTag
 * and getMeterSuccessWay on the object returned by MeterUtils.getMeterConfig(), and an annotation
 * with overwrite can replace those two values per method.
 */
package com.torrorex.actuator.micrometer.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "yvan.meter")
public class MeterConfig {

    /**
     * meter with metric tag of function key value
     */
    private boolean withFunctionIntoTag = true;

    /**
     * meter handle success way
     */
    private MeterSuccessWay meterSuccessWay = MeterSuccessWay.None;

    /**
     * meter timer config prop
     */
    @NestedConfigurationProperty
    private MeterTimerConfigProp timer = new MeterTimerConfigProp();

    /**
     * meter extend metrictags-appName,evn equals.....
     */
    private String extTags;

    /**
     * meter sampler
     */
    private double sampler = 1.0D;

    /**
     * meter used into packages
     */
    @NestedConfigurationProperty
    private MeterPackageConfig packageConfig = new MeterPackageConfig();

    /**
     * Marked nested so the binder treats its properties as a sub-section of this prefix.
     */
    @NestedConfigurationProperty
    private MeterAnnotationConfig annotationConfig = new MeterAnnotationConfig();

    /**
     * No initializer, so getManualConfig returns null when no manualConfig properties are set, and
     * callers must handle that.
     */
    @NestedConfigurationProperty
    private MeterManualConfig manualConfig;

    public boolean isWithFunctionIntoTag() {
        return withFunctionIntoTag;
    }

    public MeterSuccessWay getMeterSuccessWay() {
        return meterSuccessWay;
    }

    public MeterTimerConfigProp getTimer() {
        return timer;
    }

    public String getExtTags() {
        return extTags;
    }

    public double getSampler() {
        return sampler;
    }

    public MeterPackageConfig getPackageConfig() {
        return packageConfig;
    }

    public MeterAnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    public MeterManualConfig getManualConfig() {
        return manualConfig;
    }

    public void setWithFunctionIntoTag(boolean withFunctionIntoTag) {
        this.withFunctionIntoTag = withFunctionIntoTag;
    }

    public void setMeterSuccessWay(MeterSuccessWay meterSuccessWay) {
        this.meterSuccessWay = meterSuccessWay;
    }

    public void setTimer(MeterTimerConfigProp timer) {
        this.timer = timer;
    }

    public void setExtTags(String extTags) {
        this.extTags = extTags;
    }

    public void setSampler(double sampler) {
        this.sampler = sampler;
    }

    public void setPackageConfig(MeterPackageConfig packageConfig) {
        this.packageConfig = packageConfig;
    }

    public void setAnnotationConfig(MeterAnnotationConfig annotationConfig) {
        this.annotationConfig = annotationConfig;
    }

    public void setManualConfig(MeterManualConfig manualConfig) {
        this.manualConfig = manualConfig;
    }
}
