package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the MMAPI FramePositioningControl, which the emulator lacks; none is offered. */
public interface FramePositioningControl extends Control {
}
