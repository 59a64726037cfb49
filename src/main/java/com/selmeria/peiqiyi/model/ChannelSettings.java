/*
 * Holds one channel's configuration: an identifier string, an enable flag, unit and label text,
 * and float values for lower limit, flow, threshold, range, full-scale flow, gas factor and
 * temperature. It is a plain bean with no validation, so any float, including zero or a negative
 * value, is stored as given.
 */
package com.selmeria.peiqiyi.model;

public class ChannelSettings {
    private String number = ""; // 编号

    private float minValue = 0; // 浓度下限
    private float flow = 0; // 瞬时流量
    private float threshold = 0; // 阈值

    private boolean enabled = false; // 该通道是否使能

    private String unit = ""; // 单位
    private String label = "";

    private int index = 0;

    private String description = "";

    /**
     * range and fullScale are stored independently, and nothing here checks that a flow stays
     * within either.
     */
    private float range = 0; // 量程
    private float fullScale = 0; // 满量程流量

    /**
     * The gas factor defaults to 1 and every other number to 0, so an unconfigured channel passes values
     * through unscaled.
     */
    private float gasFactor = 1;
    /**
     * Temperature starts at 0 and carries no unit in this class.
     */
    private float temperature = 0;

    public float getFlow() {
        return flow;
    }

    public String getNumber() {
        return number;
    }

    public float getGasFactor() {
        return gasFactor;
    }

    public float getRange() {
        return range;
    }

    public float getFullScale() {
        return fullScale;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public void setGasFactor(float gasFactor) {
        this.gasFactor = gasFactor;
    }

    /**
     * flow holds the instantaneous reading and is overwritten on each call, so no history is kept.
     */
    public void setFlow(float flow) {
        this.flow = flow;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setFullScale(float fullScale) {
        this.fullScale = fullScale;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
