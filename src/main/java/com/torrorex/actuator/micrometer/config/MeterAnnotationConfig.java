/*
 * Plain bean with one switch, true by default, for annotation-driven metering.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * meter annotation config
 */
public class MeterAnnotationConfig {

	/**
	 * 是否开启注解埋点
	 */
	private boolean enable = true;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
