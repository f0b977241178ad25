package com.talridex.graphics;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.talridex.view.WindowView;

/**
 * The engine's frame buffer of a WindowView. <br>
 * The engine draws its frame into the pixels, which are then posted to the surface of the window.
 */
public final class BrowserGraphics {
    private WindowView windowView;
    private int[] pixels;
    private int width;
    private int height;

    /**
     * Constructor a instance of BrowserGraphics
     *
     * @param windowView The window the frames are drawn to.
     */
    public BrowserGraphics(WindowView windowView) {
        this.windowView = windowView;
    }

    /**
     * This method is exported by JNI interface in native code. <br>
     * The engine draws its whole frame into the pixels (ARGB, one int a pixel, row by row).
     *
     * @param pixels The frame buffer.
     * @param width  The width of the frame.
     * @param height The height of the frame.
     */
    private static native void drawFrame(int[] pixels, int width, int height);

    /**
     * Let the engine draw its whole frame at the size of the window <br>
     * and post it to the surface of the window.
     */
    public void flushFullScreen() {
        int w = windowView.getWidth();
        int h = windowView.getHeight();
        if (pixels == null || w != width || h != height) {
            width = w;
            height = h;
            pixels = new int[w * h];
        }
        drawFrame(pixels, width, height);

        SurfaceHolder holder = windowView.getSurfaceHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, false, null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Release the frame buffer.
     */
    public void recyle() {
        pixels = null;
        width = 0;
        height = 0;
    }
}
