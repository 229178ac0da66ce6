/*
 * Overlay root view that runs a start callback once attached to its window.
 */
package com.android.hwmirror.secureexit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of R.layout.secure_exit. Tells its callback once, when it is attached to its window.
 */
public class SecureExitComponent extends FrameLayout {
    private TransitionStartCallback mListener;

    public SecureExitComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TransitionStartCallback listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback runs after super, so the view is already attached; it must be set before
        // attachment or it never fires. Clearing it means a later re-attach does not call it
        // again.
        if (mListener != null) {
            mListener.onTransitionStarted();
            mListener = null;
        }
    }
}
