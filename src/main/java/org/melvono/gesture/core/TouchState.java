package org.melvono.gesture.core;

/**
 * State of up to 20 touch points from a single touch event.
 */
public final class TouchState {
    int action;
    long timeStamp;
    int pointCount;
    /**
     * Capacity is fixed at 20. set() with more points throws ArrayIndexOutOfBoundsException.
     */
    float[] xs = new float[20];
    float[] ys = new float[20];
    float[] pressures = new float[20];
    int[] pointIds = new int[20];
    boolean twoPoints;
    boolean pressed;
    float pressure;

    private float scale;
    private float distanceSquared;
    private float angle;

    float spanX;
    float spanY;
    float centerX;
    float centerY;

    boolean distanceComputed;
    boolean scaleComputed;
    boolean angleComputed;

    /**
     * Copies the points of a touch event into the state and resets cached values.
     */
    static void set(TouchState state, int pointCount, float[] xs, float[] ys,
            float[] pressures, int[] pointIds, int action, boolean pressed,
            long timeStamp) {
        state.timeStamp = timeStamp;
        state.action = action;
        state.pointCount = pointCount;
        for (int i = 0; i < pointCount; i++) {
            state.xs[i] = xs[i];
            state.ys[i] = ys[i];
            state.pressures[i] = pressures[i];
            state.pointIds[i] = pointIds[i];
        }
        state.pressed = pressed;
        // Only the first two points feed center, span and pressure. The single-point branch reads
        // index 0, so pointCount must be at least 1.
        state.twoPoints = pointCount >= 2;
        if (state.twoPoints) {
            state.centerX = (xs[0] + xs[1]) * 0.5f;
            state.centerY = (ys[0] + ys[1]) * 0.5f;
            state.pressure = (pressures[0] + pressures[1]) * 0.5f;
            state.spanX = Math.abs(xs[1] - xs[0]);
            state.spanY = Math.abs(ys[1] - ys[0]);
        } else {
            state.centerX = xs[0];
            state.centerY = ys[0];
            state.pressure = pressures[0];
            state.spanY = 0;
            state.spanX = 0;
        }
        // Clearing the flags makes getScale and getAngle recompute from the new points on their
        // next call.
        state.angleComputed = false;
        state.scaleComputed = false;
        state.distanceComputed = false;
    }

    /**
     * return true if there are at least two points in this event
     * 
     * @return true if there are at least two points in this event
     */
    public final boolean hasTwoPoints() {
        return twoPoints;
    }

    /**
     * return horizontal distance between the first two points, 0 if one point
     */
    public final float getSpanX() {
        return (twoPoints) ? spanX : 0;
    }

    /**
     * return vertical distance between the first two points, 0 if one point
     */
    public final float getSpanY() {
        return (twoPoints) ? spanY : 0;
    }

    /**
     * return distance between two points if two points 0 if one point
     */
    public final float getScale() {
        if (!scaleComputed) {
            if (!twoPoints) {
                scale = 0;
            } else {
                if (!distanceComputed) {
                    distanceSquared = (twoPoints) ? spanX * spanX + spanY * spanY
                            : 0;
                    distanceComputed = true;
                }
                //using binary search instead of square root
                scale = 0;
                if (distanceSquared != 0.0F) {
                    int root = 0;
                    int bit = 0x8000;
                    // Integer square root in fixed point. rest is distanceSquared times 256, so root
                    // ends as 16 times the distance. For example, spans 3 and 4 give 25, then rest
                    // 6400, root 80, scale 5.0. The result has 1/16 resolution and at most 16 bits.
                    int rest = (int) (256.0F * distanceSquared);
                    int shift = 15;
                    do {
                        int trial = (bit + 2 * root) << shift--;
                        if (rest >= trial) {
                            root += bit;
                            rest -= trial;
                        }
                    } while ((bit >>= 1) > 0);
                    scale = root / 16F;
                }

                // Keeps scale at least as large as each span, so truncation never leaves it below
                // the longer side.
                if (scale < spanX) {
                    scale = spanX;
                }
                if (scale < spanY) {
                    scale = spanY;
                }
            }
            scaleComputed = true;
        }
        return scale;
    }

    /**
     * return angle between two points if two points 0 if one point
     */
    public final float getAngle() {
        if (!angleComputed) {
            if (!twoPoints) {
                angle = 0;
            } else {
                // Radians in -π..π, measured from point 0 to point 1.
                angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
            }
            angleComputed = true;
        }
        return angle;
    }

    /**
     * return center x if two points x0 if one point
     */
    public final float getCenterX() {
        return centerX;
    }

    /**
     * return center y if two points y0 if one point
     */
    public final float getCenterY() {
        return centerY;
    }

    public final boolean isPressed() {
        return pressed;
    }

    public final long getTimeStamp() {
        return timeStamp;
    }
}
