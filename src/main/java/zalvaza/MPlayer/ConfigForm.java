/*
 * Edits the app's settings in two steps: loadSettings copies the four stored bytes and the custom
 * extension text into fields, and refreshPage shows those fields, so loadSettings must run first
 * for the page to show the stored values. Two of the bytes are bit sets, one per check box. Save
 * writes every byte and the text back to the store and then calls the app's applySettings. Any
 * command returns to the main canvas.
 */
package zalvaza.MPlayer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.RmsManager;

/**
 * The settings screen: the four setting bytes of the store "ConByte" and the custom extension
 * list, record 2 of the store "CONFIGS".
 */
public final class ConfigForm extends Form implements CommandListener {

	private MainCanvas app;
	private Command saveCommand = new Command(TextUtil.getText(6), Command.OK, 1);

	private TextField lightField = new TextField(TextUtil.getText(403), "", 3, TextField.NUMERIC);
	/** Byte 1: each entry is one bit, 0x01 up. */
	private ChoiceGroup browserGroup = new ChoiceGroup(TextUtil.getText(404), Choice.MULTIPLE,
			TextUtil.split(TextUtil.getText(405), ","), null);
	/** Byte 2: each entry is one bit, 0x01 up. */
	private ChoiceGroup typeGroup = new ChoiceGroup(TextUtil.getText(406), Choice.MULTIPLE,
			TextUtil.split(TextUtil.getText(407), ","), null);
	private ChoiceGroup loadGroup = new ChoiceGroup(TextUtil.getText(408), Choice.EXCLUSIVE,
			TextUtil.split(TextUtil.getText(409), ","), null);
	private TextField customField = new TextField(TextUtil.getText(410), "", 100, TextField.ANY);

	/**
	 * Index 0 is the light level, 1 and 2 the two bit sets, 3 the load mode index.
	 */
	private byte[] settings = new byte[4];
	private String customExts = "";

	public ConfigForm(MainCanvas app) {
		super(TextUtil.getText(303));
		this.app = app;
		append(lightField);
		append(browserGroup);
		append(typeGroup);
		append(loadGroup);
		append(customField);
		addCommand(saveCommand);
		addCommand(app.backCommand);
		setCommandListener(this);
	}

	public final void loadSettings() {
		for (int i = 0; i < settings.length; i++)
			settings[i] = RmsManager.readByte(i);
		customExts = RmsManager.readRecord("CONFIGS", 2, "");
	}

	public final void refreshPage() {
		lightField.setString(String.valueOf(settings[0]));
		showBits(browserGroup, settings[1]);
		showBits(typeGroup, settings[2]);
		// The stored index is capped to the last entry, so a byte of 5 with three entries selects
		// index 2.
		loadGroup.setSelectedIndex(Math.min(settings[3], loadGroup.size() - 1), true);
		customField.setString(customExts);
	}

	/**
	 * Bit i marks entry i: for example 0x05 checks entries 0 and 2 and clears all others.
	 */
	private static void showBits(ChoiceGroup group, byte bits) {
		for (int i = 0; i < group.size(); i++)
			group.setSelectedIndex(i, (bits & (1 << i)) != 0);
	}

	private static byte readBits(ChoiceGroup group) {
		int bits = 0;
		for (int i = 0; i < group.size(); i++)
			if (group.isSelected(i))
				bits |= 1 << i;
		// The cast keeps the low eight bits, so only the first eight entries can be stored.
		return (byte) bits;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			try {
				// Values are capped at 100 before the cast to a byte, so "250" is stored as 100.
				settings[0] = (byte) Math.min(100, Integer.parseInt(lightField.getString()));
			} catch (NumberFormatException e) {
				// an empty field keeps the level read last
			}
			settings[1] = readBits(browserGroup);
			settings[2] = readBits(typeGroup);
			// The selected index is stored as is, and refreshPage reads it back the same way.
			settings[3] = (byte) loadGroup.getSelectedIndex();
			for (int i = 0; i < settings.length; i++)
				RmsManager.writeRecordByte(i, settings[i], true);
			customExts = customField.getString();
			RmsManager.writeRecord("CONFIGS", 2, customExts);
			// This runs after the writes, so the app sees the new values when it applies them.
			app.applySettings();
		}
		// Back also ends up here and writes nothing, so the store keeps the values it held.
		app.display.setCurrent(app);
	}
}
