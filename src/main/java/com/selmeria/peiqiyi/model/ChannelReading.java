package com.selmeria.peiqiyi.model;

/**
 * Per-channel state of one mixing setup. Plain holder with no checks, so any value can be set.
 */
public class ChannelReading {
	private String name = "";
	private int index = 0;
	private float sourceConcentration = 0.0f; // 源气浓度
	private float settingConcentration = 0.0f; // 设置输出浓度
	private float measuredConcentration = 0.0f; // 实测输出浓度

	private boolean passed = true;
	private float testConcentration = 0.0f; // 实际输出测试浓度

	private float deviation = 0.0f; // 偏差
	private int route = 0; // 路数

	private int flowIndex = 0; // 流量编号

	/**
	 * An integer, unlike the other concentrations, so fractional values cannot be kept here.
	 */
	private int mixConcentration = 0; // 混气浓度

	/**
	 * Defaults are non-zero: threshold 0.249, upper limit 1.25, and scale, reference and factor
	 * all 1. A fresh instance is not all zeros.
	 */
	private float threshold = 0.249f; // 浓度阈值

	private float upperLimit = 1.25f; // 浓度上限

	private float scale = 1.0f; // 量程

	private float reference = 1.0f; // 浓度参考

	private float factor = 1.0f; // 系数

	public void setMixConcentration(int mixConcentration) {
		this.mixConcentration = mixConcentration;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setFlowIndex(int flowIndex) {
		this.flowIndex = flowIndex;
	}

	public void setRoute(int route) {
		this.route = route;
	}

	public void setPassed(boolean passed) {
		this.passed = passed;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getThreshold() {
		return threshold;
	}

	public float getReference() {
		return reference;
	}

	public String getName() {
		return name;
	}

	public float getDeviation() {
		return deviation;
	}

	public float getUpperLimit() {
		return upperLimit;
	}

	public float getSourceConcentration() {
		return sourceConcentration;
	}

	public float getSettingConcentration() {
		return settingConcentration;
	}

	public float getMeasuredConcentration() {
		return measuredConcentration;
	}

	public int getIndex() {
		return index;
	}

	public float getTestConcentration() {
		return testConcentration;
	}

	public int getMixConcentration() {
		return mixConcentration;
	}

	public float getFactor() {
		return factor;
	}

	public int getFlowIndex() {
		return flowIndex;
	}

	public int getRoute() {
		return route;
	}

	public float getScale() {
		return scale;
	}

	public boolean isPassed() {
		return passed;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public void setReference(float reference) {
		this.reference = reference;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeviation(float deviation) {
		this.deviation = deviation;
	}

	public void setUpperLimit(float upperLimit) {
		this.upperLimit = upperLimit;
	}

	public void setSourceConcentration(float sourceDensity) {
		this.sourceConcentration = sourceDensity;
	}

	public void setSettingConcentration(float settingDensity) {
		this.settingConcentration = settingDensity;
	}

	public void setMeasuredConcentration(float measuredDensity) {
		this.measuredConcentration = measuredDensity;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTestConcentration(float testConcentration) {
		this.testConcentration = testConcentration;
	}

}
