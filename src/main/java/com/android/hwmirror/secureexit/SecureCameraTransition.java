/*
 * Shows a full-screen translucent system overlay built from the secure_exit layout, optionally
 * with a second inflated layout added inside it, and later removes it. startTransitionWindow
 * inflates the views, hands the caller's callback to the SecureExitComponent root, adds the root
 * through the application's WindowManager and schedules its removal after 5000 ms.
 * finishTransition removes whatever view mContent holds and clears the field, so further calls do
 * nothing. A second start before a finish overwrites mContent, and finishTransition then removes
 * only the newer overlay.
 */
package com.android.hwmirror.secureexit;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Trace;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.uoreqyia.xcmvbklsa.R;

public class SecureCameraTransition {

    private static final String TAG = "SecureCameraTransition";
    /**
     * The overlay currently added to the window manager, or null once finishTransition has removed
     * it; the delayed removal compares against this reference.
     */
    Activity mActivity;
    View mContent;

    public SecureCameraTransition(Activity context){
        mActivity = context;
    }

    /**
     * A viewId of -1 means no extra layout is added; finishedCallback is handed to the
     * SecureExitComponent, not called here.
     */
    public void startTransitionWindow(int viewId, TransitionStartCallback finishedCallback){
        Log.i(TAG, "startTransitionWindow enter");

        final WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Full-screen system overlay with a translucent pixel format; the window flags are passed
        // as one raw integer.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
            201918112,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.FILL;
        // A screenBrightness between 0 and 1 overrides the display brightness while this window is
        // shown.
        params.screenBrightness = 0.7f;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.secure_exit, null);
        if(viewId != -1){
          View thumbview = inflater.inflate(viewId, null);
          ((ViewGroup)mContent).addView(thumbview);
        }
        // The root view of secure_exit must be a SecureExitComponent, or this cast throws
        // ClassCastException.
        SecureExitComponent sec = ((SecureExitComponent)mContent);
        mContent.setBackgroundColor(mContent.getResources().getColor(R.color.secure_exit_bg));
        sec.setListener(finishedCallback);
        Trace.traceBegin(Trace.TRACE_TAG_CAMERA, "SecureCameraTransition.addView");
        windowManager.addView(mContent, params);
        mContent.setVisibility(View.VISIBLE);
        // The overlay goes away after 5000 ms even if nothing else calls finishTransition. The timer
        // leaves alone an overlay that a later transition shows.
        final View content = mContent;
        mContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContent == content) {
                    finishTransition();
                }
            }
        }, 5000);
        Trace.traceEnd(Trace.TRACE_TAG_CAMERA);

        Log.i(TAG, "startTransitionWindow exit");
    }

    public void finishTransition(){
        if(mContent != null) {
            Log.i(TAG, "SecureCameraTransition.finishTransition begin");
            WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mContent);
            mContent = null;
            Log.i(TAG, "SecureCameraTransition.finishTransition end");
        }
    }
 }
