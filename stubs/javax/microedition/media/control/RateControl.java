package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the MMAPI RateControl, which the emulator lacks; rates are in milli-percent. */
public interface RateControl extends Control {
    int setRate(int millirate);

    int getRate();

    int getMaxRate();

    int getMinRate();
}
