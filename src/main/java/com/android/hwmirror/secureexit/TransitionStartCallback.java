/*
 * Lets a caller wait for the covering window before acting, such as finishing.
 */
package com.android.hwmirror.secureexit;

public interface TransitionStartCallback {
    /**
     * The transition window has started and covers the screen.
     */
    void onTransitionStarted();
}
