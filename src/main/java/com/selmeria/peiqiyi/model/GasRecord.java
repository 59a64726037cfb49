package com.selmeria.peiqiyi.model;

/**
 * One cell of the interference-test grid: its set flows, targets, readings and result. Plain
 * mutable value holder with no validation. Setters accept any value, including NaN or negatives.
 */
public class GasRecord {

    private int flowState = 0;
    /**
     * Defaults to false, and every numeric field defaults to zero. A freshly created record reads
     * as unused with all-zero values until it is explicitly filled.
     */
    private boolean used = false;
    private float totalFlow = 0.0f;
    private int result = 0;
    private float so2Set = 0.0f;
    private float so2Real = 0.0f;
    private float so2Measured = 0.0f;
    private float coSet = 0.0f;
    private float coReal = 0.0f;
    private float coMeasured = 0.0f;
    private float so2FlowSet = 0.0f;
    private float coFlowSet = 0.0f;
    private float n2FlowSet = 0.0f;

    public float getCoFlowSet() {
        return coFlowSet;
    }

    public float getCoMeasured() {
        return coMeasured;
    }

    public float getCoReal() {
        return coReal;
    }

    public float getCoSet() {
        return coSet;
    }

    public int getResult() {
        return result;
    }

    public float getTotalFlow() {
        return totalFlow;
    }

    public int getFlowState() {
        return flowState;
    }

    public float getN2FlowSet() {
        return n2FlowSet;
    }

    public float getSo2FlowSet() {
        return so2FlowSet;
    }

    public float getSo2Measured() {
        return so2Measured;
    }

    public float getSo2Real() {
        return so2Real;
    }

    public float getSo2Set() {
        return so2Set;
    }

    public boolean isUsed() {
        return used;
    }

    public void setCoFlowSet(float coFlowSet) {
        this.coFlowSet = coFlowSet;
    }

    public void setCoMeasured(float coMeasured) {
        this.coMeasured = coMeasured;
    }

    public void setCoReal(float coReal) {
        this.coReal = coReal;
    }

    public void setCoSet(float coSet) {
        this.coSet = coSet;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setTotalFlow(float totalFlow) {
        this.totalFlow = totalFlow;
    }

    public void setFlowState(int flowState) {
        this.flowState = flowState;
    }

    public void setN2FlowSet(float n2FlowSet) {
        this.n2FlowSet = n2FlowSet;
    }

    public void setSo2FlowSet(float so2FlowSet) {
        this.so2FlowSet = so2FlowSet;
    }

    public void setSo2Measured(float so2Measured) {
        this.so2Measured = so2Measured;
    }

    public void setSo2Real(float so2Real) {
        this.so2Real = so2Real;
    }

    public void setSo2Set(float so2Set) {
        this.so2Set = so2Set;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
