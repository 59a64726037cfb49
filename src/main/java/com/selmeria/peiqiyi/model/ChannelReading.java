/*
 * Plain data holder for one gas-mixing channel: its name and index, its source, set and measured
 * concentrations, its theoretical and mixing flows, its unit codes and its physical coefficients.
 * It has no logic of its own. ReadingMap stores instances under a channel name, and ReadingSorter
 * orders lists of them by set concentration. Every setter stores its argument unchecked, so zero,
 * negative or NaN values are kept as given.
 */
package com.selmeria.peiqiyi.model;

public class ChannelReading {
	/**
	 * ReadingMap keys a reading by a separate string argument, so name here need not match that
	 * key.
	 */
	private String name = "";
	private int index = 0;
	private float sourceConcentration = 0.0f; // 源气浓度
	private float settingConcentration = 0.0f; // 设置输出浓度
	private float measuredConcentration = 0.0f; // 实测输出浓度

	/**
	 * Channels start in use, and only setUsed changes this.
	 */
	private boolean used = true;
	/**
	 * Theoretical and mix flows are separate fields. Nothing here derives one from the other or
	 * from the concentrations.
	 */
	private float theoryFlow = 0.0f; // 理论流量

	private float mixFlow = 0.0f; // 配气流量
	/**
	 * Source and output units are integer codes, both 0 by default. This class gives them no
	 * meaning of its own.
	 */
	private int sourceUnit = 0; // 源浓度单位

	private int outputUnit = 0; // 输出浓度单位

	/**
	 * An integer state, unlike the concentrations, so fractional values cannot be kept here.
	 */
	private int showUnitState = 0; // 显示单位状态

	/**
	 * Defaults are non-zero: heatCapacity 0.249, density 1.25, and scale, structureFactor and factor
	 * all 1. A fresh instance is not all zeros.
	 */
	private float heatCapacity = 0.249f; // 比热容

	private float density = 1.25f; // 密度

	private float scale = 1.0f; // 量程

	private float structureFactor = 1.0f; // 结构系数

	private float factor = 1.0f; // 系数

	public void setShowUnitState(int showUnitState) {
		this.showUnitState = showUnitState;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setOutputUnit(int outputUnit) {
		this.outputUnit = outputUnit;
	}

	public void setSourceUnit(int sourceUnit) {
		this.sourceUnit = sourceUnit;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getHeatCapacity() {
		return heatCapacity;
	}

	public float getStructureFactor() {
		return structureFactor;
	}

	public String getName() {
		return name;
	}

	public float getMixFlow() {
		return mixFlow;
	}

	public float getDensity() {
		return density;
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

	public float getTheoryFlow() {
		return theoryFlow;
	}

	public int getShowUnitState() {
		return showUnitState;
	}

	public float getFactor() {
		return factor;
	}

	public int getOutputUnit() {
		return outputUnit;
	}

	public int getSourceUnit() {
		return sourceUnit;
	}

	public float getScale() {
		return scale;
	}

	public boolean isUsed() {
		return used;
	}

	public void setHeatCapacity(float heatCapacity) {
		this.heatCapacity = heatCapacity;
	}

	public void setStructureFactor(float structureFactor) {
		this.structureFactor = structureFactor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMixFlow(float mixFlow) {
		this.mixFlow = mixFlow;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	/**
	 * The parameter is named as a density, but the value becomes sourceConcentration. The next two
	 * setters follow the same pattern.
	 */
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

	public void setTheoryFlow(float theoryFlow) {
		this.theoryFlow = theoryFlow;
	}

}
