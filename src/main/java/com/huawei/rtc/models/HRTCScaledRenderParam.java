/*
 * An immutable value: the constructor sets the scale and the x, y position once and only getters
 * follow, so a changed zoom needs a new instance.
 */
package com.huawei.rtc.models;

/**
 * Scale and position of a zoomed render.
 */
public class HRTCScaledRenderParam {
    private float scale;

    private int x;

    private int y;

    public HRTCScaledRenderParam(float scale, int x, int y) {
        this.scale = scale;
        this.x = x;
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
