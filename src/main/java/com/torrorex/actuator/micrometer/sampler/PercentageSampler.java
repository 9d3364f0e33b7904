/*
 * Decides at random on each call whether to sample, with the configured fraction as the
 * probability.
 */
package com.torrorex.actuator.micrometer.sampler;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 按百分比采样, 0 不采样, 1 全部采样
 */
public class PercentageSampler {

	private final double percentage;

	public PercentageSampler(double percentage) {
		this.percentage = percentage;
	}

	/**
	 * 本次调用是否被采样
	 */
	public boolean isSampled() {
		// nextDouble lies in [0,1), so 0 never samples and 1 always does; 0.25 samples about one
		// call in four.
		return ThreadLocalRandom.current().nextDouble() < percentage;
	}
}
