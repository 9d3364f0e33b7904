/*
 * Timer distribution options: the histogram flag defaults to true, while percentiles stays null
 * until set and is stored and returned as the same array.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * meter timer config
 */
public class MeterTimerConfigProp {

	/**
	 * 是否发布百分位直方图
	 */
	private boolean percentileHistogram = true;

	/**
	 * 发布的百分位，如 0.5,0.95,0.99
	 */
	private double[] percentiles;

	public boolean isPercentileHistogram() {
		return percentileHistogram;
	}

	public double[] getPercentiles() {
		return percentiles;
	}

	public void setPercentileHistogram(boolean percentileHistogram) {
		this.percentileHistogram = percentileHistogram;
	}

	public void setPercentiles(double[] percentiles) {
		this.percentiles = percentiles;
	}
}
