/*
 * Lets the user switch two AMMS effects on the current player. applySettings checks the two
 * entries from the stored flags and shows the list. The OK command reads the checks back, sets the
 * equalizer and reverb controls, and returns to the player screen.
 */
package zalvaza.MPlayer;

import javax.microedition.amms.control.EffectControl;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

/**
 * The sound-effects screen: switches the playing player's AMMS equalizer and echo (reverb).
 */
public final class EffectManager extends List implements CommandListener {

	private MainCanvas app;
	public boolean equalizer = false;
	public boolean echo = false;
	private Command okCommand = new Command(TextUtil.getText(414), Command.OK, 1);

	public EffectManager(String title, MainCanvas app) {
		// The entries come from one text split at commas: index 0 is the equalizer and index 1 is
		// echo.
		super(title, Choice.MULTIPLE, TextUtil.split(TextUtil.getText(413), ","), null);
		this.app = app;
		addCommand(okCommand);
		setCommandListener(this);
	}

	/** Shows the switches over the player screen. */
	public final void applySettings() {
		setSelectedIndex(0, equalizer);
		setSelectedIndex(1, echo);
		app.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		equalizer = isSelected(0);
		echo = isSelected(1);
		Player player = app.playback.player;
		// With no player, the flags are still kept, but no control is touched.
		if (player != null) {
			enable(player, "javax.microedition.amms.control.audioeffect.EqualizerControl", equalizer);
			enable(player, "javax.microedition.amms.control.audioeffect.ReverbControl", echo);
		}
		app.playback.showPlayerScreen();
	}

	private static void enable(Player player, String control, boolean on) {
		EffectControl effect = (EffectControl) player.getControl(control);
		// If a player lacks this control, getControl returns null and this switch is skipped.
		if (effect != null)
			effect.setEnabled(on);
	}
}
