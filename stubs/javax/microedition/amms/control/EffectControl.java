package javax.microedition.amms.control;

import javax.microedition.media.Control;

/** Stand-in for the AMMS EffectControl (JSR 234), which the emulator lacks. */
public interface EffectControl extends Control {
    /**
     * The real EffectControl also has presets, scope and enforcement; only the on/off switch is
     * here.
     */
    void setEnabled(boolean enable);

    boolean isEnabled();
}
