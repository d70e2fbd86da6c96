package zalvaza.MPlayer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RmsManager;

/**
 * The MIDlet: loads the texts and the settings, then shows the main screen.
 */
public final class LPlayer extends MIDlet {

	public Display display = null;
	private MainCanvas mainCanvas = null;

	protected final void startApp() {
		// startApp runs again after every pause; the screens are made on the first call only.
		if (mainCanvas != null)
			return;
		display = Display.getDisplay(this);
		// MainCanvas, PlayerCanvas and RenameForm read their texts in static initialisers, so the
		// language file is loaded before any of them.
		TextUtil.loadText(getClass().getResourceAsStream("/lang.txt"));
		RmsManager.openStore();
		mainCanvas = new MainCanvas(this);
		// Settings are applied before the screen is first shown.
		mainCanvas.applySettings();
		if (mainCanvas.errorText != null)
			display.setCurrent(new Alert(TextUtil.getText(17), mainCanvas.errorText, null,
					AlertType.ERROR), mainCanvas);
		else
			display.setCurrent(mainCanvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// The playlist is saved while the record store is still open. It is closed only after.
		mainCanvas.playback.saveLastPlay();
		RmsManager.closeStore();
	}
}
