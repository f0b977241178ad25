/*
 * A mutable holder for one object's offset, scales and angle. TouchController has the transformer
 * fill one copy when a gesture starts, and refills another on each move to hand the new values
 * back.
 */
package org.melvono.gesture.core;

/**
 * Position, scale and angle of one object, as getPositionAndScale fills it and
 * setPositionAndScale takes it.
 */
public final class PositionAndScaleState {
    float xOff;
    float yOff;
    float scale;
    float scaleX;
    float scaleY;
    /**
     * Radians, like TouchState.getAngle.
     */
    float angle;

    /**
     * Overwrites all six values at once, so the same instance can be reused for every move without
     * new allocation.
     */
    public final void set(float xOff, float yOff, float scale, float scaleX,
            float scaleY, float angle) {
        this.xOff = xOff;
        this.yOff = yOff;
        this.scale = scale;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.angle = angle;
    }

    public final float getXOff() {
        return xOff;
    }

    public final float getYOff() {
        return yOff;
    }

    public final float getScale() {
        return scale;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final float getAngle() {
        return angle;
    }
}
