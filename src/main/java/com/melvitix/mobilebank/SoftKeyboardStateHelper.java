package com.melvitix.mobilebank;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the system keyboard opening and closing to its listener: after each layout of the root
 * view, the part of the window the keyboard covers is the root's height less the visible frame.
 */
final class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int height);

        void onSoftKeyboardClosed();
    }

    private final View rootView;
    private final SoftKeyboardStateListener listener;
    private boolean opened;

    SoftKeyboardStateHelper(View rootView, SoftKeyboardStateListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // a covered part of more than 100 px is the keyboard, less is the status bar
        int height = rootView.getRootView().getHeight() - visible.height();
        if (!opened && height > 100) {
            opened = true;
            listener.onSoftKeyboardOpened(height);
        } else if (opened && height <= 100) {
            opened = false;
            listener.onSoftKeyboardClosed();
        }
    }
}
