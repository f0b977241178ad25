package com.talridex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talridex.event.EventDispatcher;
import com.talridex.graphics.BrowserGraphics;

/**
 * A SurfaceView. <br>
 * Implements from the SurfaceHolder.Callback <br>
 * Listening to a SurfaceHolder with which this SurfaceView instance is
 * associated.
 */
public final class WindowView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private BrowserGraphics browserGraphics;

    /**
     * Constructor a instance of WindowView
     *
     * @param context The Context of a Application environment
     */
    public WindowView(Context context) {
        super(context);
        setOnKeyListener(this.keyListener);
        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * This method is exported by JNI interface in native code.
     *
     * @param dirName        The source path.
     * @param moduleName     The source name.
     * @param scriptEnable   Whether to enable script debugging.
     * @param isDebug        Whether allow debugging.
     * @param isLandscape    Whether the view is landscape mode.
     */
    public static native void launcher(String dirName, String moduleName, boolean scriptEnable, boolean isDebug,
            boolean isLandscape);

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    private OnKeyListener keyListener = new OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    EventDispatcher.writeKeyBuffer(keyCode);
                    return true;
                case KeyEvent.ACTION_MULTIPLE:
                case KeyEvent.ACTION_UP:
                    return false;
            }
            return false;
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        EventDispatcher.writePenBuffer(event);
        return true;
    }

    public void recyle() {
        this.browserGraphics.recyle();
    }

    public void setBrowserGraphics(BrowserGraphics browserGraphics) {
        this.browserGraphics = browserGraphics;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (browserGraphics != null) {
            browserGraphics.flushFullScreen();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
