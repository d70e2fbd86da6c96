package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/** Stand-in for the AMMS reverb, the echo effect (JSR 234), which the emulator lacks. */
public interface ReverbControl extends EffectControl {
}
