/*
 * Listener contract passing both the effect and its new on or off state.
 */
package com.android.hwmirror;

/**
 * An effect over the mirror. It reports turning on and off to its OnEffectListener.
 */
public interface IEffect {

    interface OnEffectListener {
        void OnEffect(IEffect effect, boolean isOn);
    }
}
