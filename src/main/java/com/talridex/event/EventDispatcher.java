package com.talridex.event;

import android.view.MotionEvent;

/**
 * Writes the key and pen (touch) input of the window into the engine's input buffers.
 */
public final class EventDispatcher {

    /**
     * This method is exported by JNI interface in native code. <br>
     * Writes a pressed key into the engine's key buffer.
     *
     * @param keyCode The Android key code of the pressed key.
     */
    public static native void writeKeyBuffer(int keyCode);

    /**
     * Writes a touch on the window into the engine's pen buffer.
     *
     * @param event The touch event of the window.
     */
    public static void writePenBuffer(MotionEvent event) {
        writePenBuffer(event.getAction(), (int) event.getX(), (int) event.getY());
    }

    /**
     * This method is exported by JNI interface in native code.
     *
     * @param action The MotionEvent action, e.g. MotionEvent.ACTION_DOWN.
     * @param x      The x position of the pen in the window.
     * @param y      The y position of the pen in the window.
     */
    private static native void writePenBuffer(int action, int x, int y);
}
