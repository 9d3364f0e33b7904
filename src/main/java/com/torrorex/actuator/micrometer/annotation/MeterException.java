package com.torrorex.actuator.micrometer.annotation;

import com.torrorex.actuator.micrometer.config.MeterSuccessWay;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * &#064;Description  : 为了某些高级定制化, 此注解记录被注解方法的耗时监控指标
 * <p>
 * 异常时指标名为 '{name}.ept', 成功时指标名为 '{name}.suc'
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MeterException {

	/**
	 * 指标的名称
	 */
	String name();

	/**
	 * 指标的描述
	 */
	String description();

	/**
	 * 指标的标签 支持Spring SpEl spel expression from args,include surroundobj and operate obj.
	 * t1k,v1,t2k,v2... 偶数写法
	 */
	String[] tags() default {};

	// When false the aspect calls the method directly, with no sampling, tag resolution or timer.
	boolean enable() default true;

	// Only when true do withFunctionIntoTag and meterSuccessWay below replace the global
	// MeterConfig values. Otherwise both are ignored.
	boolean overwrite() default false;

	boolean withFunctionIntoTag() default false;

	MeterSuccessWay meterSuccessWay() default MeterSuccessWay.None;

}
