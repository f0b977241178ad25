package org.melvono.gesture.core;

import android.view.MotionEvent;

/**
 * Turns MotionEvents into TouchState and drags, scales and rotates the objects of an
 * ObjectTransformer with them.
 */
public class TouchController {
    private final ObjectTransformer transformer;
    private final TouchState touchState = new TouchState();
    /**
     * Points and object state when the gesture began or last changed its number of points.
     */
    private final TouchState startTouchState = new TouchState();
    private final PositionAndScaleState startPosAndScale = new PositionAndScaleState();
    private final PositionAndScaleState newPosAndScale = new PositionAndScaleState();
    private Object selectedObject;

    private final float[] xs = new float[20];
    private final float[] ys = new float[20];
    private final float[] pressures = new float[20];
    private final int[] pointIds = new int[20];

    public TouchController(ObjectTransformer transformer) {
        this.transformer = transformer;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A POINTER_UP event still holds the lifted point; leave it out.
        int lifted = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
        int pointCount = 0;
        for (int i = 0; i < event.getPointerCount() && pointCount < 20; i++) {
            if (i != lifted) {
                xs[pointCount] = event.getX(i);
                ys[pointCount] = event.getY(i);
                pressures[pointCount] = event.getPressure(i);
                pointIds[pointCount] = event.getPointerId(i);
                pointCount++;
            }
        }
        boolean pressed = action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL;
        TouchState.set(touchState, pointCount, xs, ys, pressures, pointIds,
                action, pressed, event.getEventTime());
        if (action == MotionEvent.ACTION_DOWN) {
            selectedObject = transformer.getDraggableObjectAtPoint(touchState);
            transformer.selectObject(selectedObject, touchState);
        }
        if (!pressed) {
            selectedObject = null;
            transformer.selectObject(null, touchState);
        } else if (selectedObject != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                move();
            } else {
                // Down, or a point added or lifted: the gesture goes on from here.
                TouchState.set(startTouchState, pointCount, xs, ys, pressures,
                        pointIds, action, pressed, event.getEventTime());
                transformer.getPositionAndScale(selectedObject, startPosAndScale);
            }
        }
        return true;
    }

    /**
     * One point drags; two points also scale by the change of distance and spans and rotate by
     * the change of angle.
     */
    private void move() {
        TouchState start = startTouchState;
        PositionAndScaleState from = startPosAndScale;
        float scale = from.scale;
        float scaleX = from.scaleX;
        float scaleY = from.scaleY;
        float angle = from.angle;
        if (touchState.hasTwoPoints()) {
            if (start.getScale() != 0) {
                scale *= touchState.getScale() / start.getScale();
            }
            if (start.getSpanX() != 0) {
                scaleX *= touchState.getSpanX() / start.getSpanX();
            }
            if (start.getSpanY() != 0) {
                scaleY *= touchState.getSpanY() / start.getSpanY();
            }
            angle += touchState.getAngle() - start.getAngle();
        }
        newPosAndScale.set(
                from.xOff + touchState.getCenterX() - start.getCenterX(),
                from.yOff + touchState.getCenterY() - start.getCenterY(),
                scale, scaleX, scaleY, angle);
        transformer.setPositionAndScale(selectedObject, newPosAndScale, touchState);
    }
}
