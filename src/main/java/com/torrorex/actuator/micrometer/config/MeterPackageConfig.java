/*
 * Property section that switches package-scan metering on or off and names the packages to scan;
 * enabled by default, with autoScanPackage null until configured.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * meter package config
 */
public class MeterPackageConfig {

	/**
	 * 是否开启包扫描自动增加监控指标
	 */
	private boolean enable = true;

	/**
	 * 自动扫描包下面的类方法自动添加埋点
	 */
	private String autoScanPackage;

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Returned as bound, without splitting or validation.
	 */
	public String getAutoScanPackage() {
		return autoScanPackage;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setAutoScanPackage(String autoScanPackage) {
		this.autoScanPackage = autoScanPackage;
	}
}
