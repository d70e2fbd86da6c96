/*
 * Checks the settings form on a fresh start. Values are changed, saved, applied at once to the
 * backlight, the file browser and the load mode, then read back after a restart. A second test
 * switches sound effects and checks that both the player's controls and main.effects follow. Both
 * tests share main and the files from start(), and they rely on the main screen's cursor being on
 * its first entry when openSettings or listing begins.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.ClockPlayer;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

import unnamed.RmsManager;

public class SettingsTest {
	private static MainCanvas main;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startClean();
		// Every file holds the same WAV data whatever its extension, so the listing shows
		// filtering by extension alone.
		for (String name : new String[] {"a.wav", "b.ogg", "c.mp4", "d.txt", "e.jpg"})
			Phone.put("music/" + name, Phone.wav(2));
		main = Phone.main();
	}

	/** From the main screen, its third entry. */
	private static ConfigForm openSettings() throws Exception {
		// Two DOWN presses from the first entry reach the third, the settings.
		main.display.setCurrent(main);
		Phone.waitFor(() -> Phone.current() == main);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof ConfigForm);
		return (ConfigForm) Phone.current();
	}

	private static Object item(ConfigForm form, String name) {
		return Phone.field(form, name);
	}

	/** From the main screen (back on its first entry), the browser's listing of e/music/. */
	private static String listing() throws Exception {
		Phone.waitFor(() -> Phone.current() == main);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.select(TextUtil.getText(402));
		Phone.browserAtRoots(main);
		Phone.select("e/");
		Phone.select("music/");
		String[] names = new String[main.fileBrowser.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = main.fileBrowser.getString(i);
		// Sorting makes the result independent of the browser's order; ".." sorts first.
		java.util.Arrays.sort(names);
		return String.join(" ", names);
	}

	@Test
	public void savesEachGroupAndKeepsItAfterARestart() throws Exception {
		ConfigForm form = openSettings();
		// Defaults on a clean start: backlight 40, the first two types on and the fifth off.
		assertEquals("40", ((TextField) item(form, "lightField")).getString());
		ChoiceGroup types = (ChoiceGroup) item(form, "typeGroup");
		assertTrue(types.isSelected(0) && types.isSelected(1) && !types.isSelected(4));
		types.setSelectedIndex(1, false);
		types.setSelectedIndex(3, true);
		types.setSelectedIndex(4, true);
		((ChoiceGroup) item(form, "browserGroup")).setSelectedIndex(2, true);
		((ChoiceGroup) item(form, "browserGroup")).setSelectedIndex(3, true);
		((ChoiceGroup) item(form, "loadGroup")).setSelectedIndex(2, true);
		((TextField) item(form, "customField")).setString(".ogg");
		((TextField) item(form, "lightField")).setString("70");
		// The command with text 6 saves the form and applies it at once.
		Phone.command(TextUtil.getText(6));

		assertEquals(70, DeviceControl.level);
		// The custom extension .ogg follows the chosen types.
		assertEquals(",.mp3,.wav,.mid,.amr,.wma,.aac,.m4a,.ogg,.txt,.lrc,", main.fileBrowser.supportedExts);
		assertTrue(main.fileBrowser.supportedOnly && main.fileBrowser.showRoot);
		// c.mp4 and e.jpg are filtered out, while d.txt and ".." are shown.
		assertEquals(".. a.wav b.ogg d.txt", listing());
		assertEquals(2, main.playback.loadMode);
		Phone.select("a.wav"); // load mode 2: the file is read whole into memory first
		Phone.waitFor(() -> main.playback.player != null && main.playback.player.getState() == Player.STARTED);

		// Restarts the MIDlet and checks that each group kept its saved value.
		Phone.start();
		main = Phone.main();
		form = openSettings();
		assertEquals("70", ((TextField) item(form, "lightField")).getString());
		assertFalse(((ChoiceGroup) item(form, "typeGroup")).isSelected(1));
		assertTrue(((ChoiceGroup) item(form, "browserGroup")).isSelected(2));
		assertEquals(2, ((ChoiceGroup) item(form, "loadGroup")).getSelectedIndex());
		assertEquals(".ogg", ((TextField) item(form, "customField")).getString());
		((TextField) item(form, "customField")).setString(".flac");
		// Leaving with text 3 does not save: the stored custom extension is still .ogg.
		Phone.command(TextUtil.getText(3));
		assertEquals(".ogg", RmsManager.readRecord("CONFIGS", 2, ""));
		listing();
		// The rename command is present after the restart.
		Phone.command(TextUtil.getText(305)); // the rename command, read at start
		Phone.waitFor(() -> Phone.current() instanceof unnamed.RenameForm);
	}

	@Test
	public void soundEffectsSwitchThePlayersControls() throws Exception {
		Phone.put("music/long.wav", Phone.wav(20));
		main.playback.clearPlaylist();
		main.playback.addTrack("file:///e/music/long.wav");
		main.playback.currentIndex = 0;
		main.playback.skipTrack(0);
		main.playback.showPlayerScreen();
		Phone.waitFor(() -> main.playback.player != null && main.playback.player.getDuration() == 20000000
				&& main.playback.player.getState() == Player.STARTED);
		ClockPlayer player = (ClockPlayer) main.playback.player;
		// Pass 0 turns the equalizer and echo on and pass 1 turns them off; each time both the
		// player's controls and main.effects must follow.
		for (int i = 0; i < 2; i++) {
			main.playback.handleCommand("OTHER=0");
			Phone.waitFor(() -> Phone.current() instanceof EffectManager);
			EffectManager effects = (EffectManager) Phone.current();
			effects.setSelectedIndex(0, i == 0);
			effects.setSelectedIndex(1, i == 0);
			Phone.command(TextUtil.getText(414));
			Phone.waitFor(() -> Phone.current() == main.playback);
			assertEquals(i == 0, player.equalizer.enabled && player.reverb.enabled);
			assertEquals(i == 0, main.effects.equalizer && main.effects.echo);
		}
	}
}
