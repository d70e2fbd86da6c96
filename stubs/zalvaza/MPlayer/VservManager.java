package zalvaza.MPlayer;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service that shows an ad as the MIDlet exits. It shows no ad and ends the
 * MIDlet, as the real one does after its ad.
 */
public final class VservManager {
    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
