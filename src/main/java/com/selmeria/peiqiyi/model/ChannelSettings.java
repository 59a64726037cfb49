package com.selmeria.peiqiyi.model;

/**
 * Per-channel range and calibration holder. Unit, label, index, description, threshold and enabled
 * state have no getter here.
 */
public class ChannelSettings {
    private String name = ""; // 名称

    private float minValue = 0; // 浓度下限
    private float maxValue = 0; // 浓度上限
    private float threshold = 0; // 阈值

    private boolean enabled = false; // 该通道是否使能

    private String unit = ""; // 单位
    private String label = "";

    private int index = 0;

    private String description = "";

    private float ratio = 0; // 比例
    private float gain = 0; // 增益

    /**
     * Scale defaults to 1 and every other number to 0, so an unconfigured channel passes values
     * through unscaled.
     */
    private float scale = 1;
    private float bias = 0;  // 常数项

    public float getMaxValue() {
        return maxValue;
    }

    public String getName() {
        return name;
    }

    public float getScale() {
        return scale;
    }

    public float getRatio() {
        return ratio;
    }

    public float getGain() {
        return gain;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getBias() {
        return bias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setBias(float bias) {
        this.bias = bias;
    }
}
