/*
 * Feeds MotionEvents built by touch() into a TouchController backed by Board, an ObjectTransformer
 * holding one square object, and reads the object's position, scale and angle back through
 * assertBox. The controller reaches the object through Board: it asks what lies under the touch,
 * reads the object's state, writes a new one and reports each selection. The last test checks
 * TouchState's scale, angle and centre for fixed points.
 */
package org.melvono.gesture.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.InputDevice;
import android.view.MotionEvent;

@RunWith(RobolectricTestRunner.class)
public class TouchControllerTest {

    /** One square object of half-size 50 at (100, 100); records each selection. */
    static class Board implements ObjectTransformer {
        final PositionAndScaleState box = new PositionAndScaleState();
        final List<Object> selected = new ArrayList<Object>();

        Board() {
            // Order is x, y, scale, scaleX, scaleY, angle, as in assertBox: centred at (100, 100),
            // unscaled and unrotated.
            box.set(100, 100, 1, 1, 1, 0);
        }

        /**
         * Hit test on the touch centre: within 50 of the box on both axes returns the box itself,
         * otherwise null.
         */
        public Object getDraggableObjectAtPoint(TouchState t) {
            return Math.abs(t.getCenterX() - box.xOff) <= 50
                    && Math.abs(t.getCenterY() - box.yOff) <= 50 ? box : null;
        }

        public void getPositionAndScale(Object obj, PositionAndScaleState out) {
            PositionAndScaleState s = (PositionAndScaleState) obj;
            out.set(s.getXOff(), s.getYOff(), s.getScale(), s.getScaleX(), s.getScaleY(), s.getAngle());
        }

        public boolean setPositionAndScale(Object obj, PositionAndScaleState s, TouchState t) {
            // Passing s as the source and obj as the target copies the controller's new state into
            // the box; returning true accepts it.
            getPositionAndScale(s, (PositionAndScaleState) obj);
            return true;
        }

        public void selectObject(Object obj, TouchState t) {
            // Null is recorded too, so releases and misses appear as null entries.
            selected.add(obj);
        }
    }

    private final Board board = new Board();
    private final TouchController controller = new TouchController(board);

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        controller.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static int second(int action) {
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN or POINTER_UP refers
        // to the second finger.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private void assertBox(float x, float y, float scale, float scaleX, float scaleY, float angle) {
        PositionAndScaleState b = board.box;
        assertEquals(x, b.getXOff(), 0.01f);
        assertEquals(y, b.getYOff(), 0.01f);
        assertEquals(scale, b.getScale(), 0.01f);
        assertEquals(scaleX, b.getScaleX(), 0.01f);
        assertEquals(scaleY, b.getScaleY(), 0.01f);
        assertEquals(angle, b.getAngle(), 0.001f);
    }

    @Test
    public void oneFingerDragMovesTheObjectByTheFingersTravelAndReleaseSelectsNothing() {
        // The down at (110, 120) is inside the box. The finger travels (+40, -30) in all to (150,
        // 90), which moves the box from (100, 100) to (140, 70). Release selects null, and a later
        // move with no down changes nothing.
        touch(MotionEvent.ACTION_DOWN, 110, 120);
        assertSame(board.box, board.selected.get(0));
        touch(MotionEvent.ACTION_MOVE, 140, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 90);
        assertBox(140, 70, 1, 1, 1, 0);
        touch(MotionEvent.ACTION_UP, 150, 90);
        assertEquals(2, board.selected.size());
        assertNull(board.selected.get(1));
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        assertBox(140, 70, 1, 1, 1, 0);
    }

    @Test
    public void pinchScalesByDistanceAndRotatesByAngleThenTheLastFingerDragsOn() {
        // At the start the centre is (100, 100), the span sqrt(800) is about 28.3 and the angle is
        // 45 degrees. After the move the centre is (110, 100), the span sqrt(3200) is about 56.6
        // and the angle is 135 degrees, giving scale 2 and a turn of pi/2.
        touch(MotionEvent.ACTION_DOWN, 90, 90);
        touch(second(MotionEvent.ACTION_POINTER_DOWN), 90, 90, 110, 110);
        // Twice the distance, turned a quarter turn, centre moved 10 to the right.
        touch(MotionEvent.ACTION_MOVE, 130, 80, 90, 120);
        assertBox(110, 100, 2, 2, 2, (float) (Math.PI / 2));
        // The second finger lifts: the first one drags from where it is, without a jump.
        touch(second(MotionEvent.ACTION_POINTER_UP), 130, 80, 90, 120);
        touch(MotionEvent.ACTION_MOVE, 135, 85);
        assertBox(115, 105, 2, 2, 2, (float) (Math.PI / 2));
    }

    @Test
    public void touchingEmptySpaceSelectsNothingAndMovesNothing() {
        // (400, 400) misses the box, so one null is selected, and the later move drags nothing
        // even though it lands on the box.
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 110, 100);
        assertEquals(1, board.selected.size());
        assertNull(board.selected.get(0));
        assertBox(100, 100, 1, 1, 1, 0);
    }

    @Test
    public void touchStateScaleAndAngleForKnownPoints() {
        TouchState t = new TouchState();
        set(t, 7, 9);
        // A single point gives zero scale and zero angle.
        assertEquals(0, t.getScale(), 0);
        assertEquals(0, t.getAngle(), 0);
        set(t, 0, 0, 3, 4);
        // Scale is the span between the points and angle is atan2 of the second point minus the
        // first. Here (3, 4) gives 5 and atan2(4, 3) = 0.9273, with the centre at the midpoint
        // (1.5, 2).
        assertEquals(5, t.getScale(), 0);
        assertEquals(0.9273f, t.getAngle(), 0.0001f);
        assertEquals(1.5f, t.getCenterX(), 0);
        assertEquals(2, t.getCenterY(), 0);
        // New points on the same state: recomputed, sqrt(2) truncated to 1/16.
        set(t, 0, 0, -1, -1);
        // sqrt(2) = 1.414 truncates to 22/16 = 1.375, and the direction (-1, -1) gives -3pi/4.
        assertEquals(1.375f, t.getScale(), 0);
        assertEquals((float) (-3 * Math.PI / 4), t.getAngle(), 0.0001f);
        // Truncation would give 2.5; the scale stays at the longer span.
        set(t, 2.51f, 0, 0, 0);
        // The span 2.51 would truncate to 40/16 = 2.5, and the direction (-2.51, 0) gives pi.
        assertEquals(2.51f, t.getScale(), 0);
        assertEquals((float) Math.PI, t.getAngle(), 0.0001f);
    }

    private static void set(TouchState t, float... xy) {
        int n = xy.length / 2;
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = xy[2 * i];
            ys[i] = xy[2 * i + 1];
        }
        // Only positions vary; the other arrays are zero-filled and the trailing arguments fixed.
        TouchState.set(t, n, xs, ys, new float[n], new int[n], 0, true, 0);
    }
}
