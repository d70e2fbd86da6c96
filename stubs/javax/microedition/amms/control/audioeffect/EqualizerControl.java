package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/** Stand-in for the AMMS equalizer (JSR 234), which the emulator lacks. */
public interface EqualizerControl extends EffectControl {
}
