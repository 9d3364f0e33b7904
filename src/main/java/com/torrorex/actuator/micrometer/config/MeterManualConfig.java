/*
 * Plain bean with one switch, true by default, for manual metering.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * meter manual config
 */
public class MeterManualConfig {

	/**
	 * 是否开启手动埋点
	 */
	private boolean enable = true;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
