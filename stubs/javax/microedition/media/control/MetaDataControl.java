package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the MMAPI MetaDataControl, which the emulator lacks. */
public interface MetaDataControl extends Control {
    /**
     * No getKeys here, unlike MMAPI.
     */
    String getKeyValue(String key);
}
