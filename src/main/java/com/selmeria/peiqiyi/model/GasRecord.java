package com.selmeria.peiqiyi.model;

/**
 * Plain mutable value holder with no validation. Setters accept any value, including lowerBound
 * greater than upperBound, minValue greater than maxValue, NaN, or negatives.
 */
public class GasRecord {

    private int code = 0;
    /**
     * Defaults to false, and every numeric field defaults to zero. A freshly created record reads
     * as invalid with all-zero values until it is explicitly filled.
     */
    private boolean valid = false;
    private float density = 0.0f;
    private int phase = 0;
    private float lowerBound = 0.0f;
    private float upperBound = 0.0f;
    private float minValue = 0.0f;
    private float maxValue = 0.0f;
    private float reference = 0.0f;
    private float offset = 0.0f;
    private float slope = 0.0f;
    private float intercept = 0.0f;
    private float scale = 0.0f;

    public float getIntercept() {
        return intercept;
    }

    public float getOffset() {
        return offset;
    }

    public float getReference() {
        return reference;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public int getPhase() {
        return phase;
    }

    public float getDensity() {
        return density;
    }

    public int getCode() {
        return code;
    }

    public float getScale() {
        return scale;
    }

    public float getSlope() {
        return slope;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getUpperBound() {
        return upperBound;
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public boolean isValid() {
        return valid;
    }

    public void setIntercept(float intercept) {
        this.intercept = intercept;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setReference(float reference) {
        this.reference = reference;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSlope(float slope) {
        this.slope = slope;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
