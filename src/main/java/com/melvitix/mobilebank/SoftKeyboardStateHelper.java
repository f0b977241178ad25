package com.melvitix.mobilebank;

/**
 * Reports the system keyboard opening and closing to its listener.
 */
final class SoftKeyboardStateHelper {

    interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int height);

        void onSoftKeyboardClosed();
    }
}
