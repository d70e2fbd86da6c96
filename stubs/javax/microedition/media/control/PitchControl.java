package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the MMAPI PitchControl, which the emulator lacks; pitches in milli-semitones. */
public interface PitchControl extends Control {
    /**
     * No setPitch here, unlike MMAPI.
     */
    int getPitch();

    int getMaxPitch();

    int getMinPitch();
}
