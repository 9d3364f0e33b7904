package com.torrorex.actuator.micrometer.config;

/**
 * 成功时的记录方式
 */
public enum MeterSuccessWay {
	/**
	 * 成功时不记录
	 */
	None,
	/**
	 * 嵌套调用时只记录最外层
	 */
	Parent,
	/**
	 * 嵌套调用时只记录最内层
	 */
	LastChild,
	/**
	 * 每次调用都记录
	 */
	All
}
