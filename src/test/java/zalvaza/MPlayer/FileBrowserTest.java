/*
 * Checks the file browser on the emulator's card. It lists folders and supported files, and the
 * settings bytes change which files show, whether a ".." entry appears and where the browser
 * reopens. The tests also cover viewing text in three encodings, renaming a file, and playing a
 * folder from a chosen file. Before each test, bytes 1 and 2 go back to 0x03 and the browser is
 * climbed to the roots, so the tests do not depend on their order.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FileBrowser;
import unnamed.ImageLoader;
import unnamed.RenameForm;
import unnamed.RmsManager;
import unnamed.TextViewer;

public class FileBrowserTest {
	private static MainCanvas main;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startClean();
		Phone.put("music/a.wav", Phone.wav(1));
		Phone.put("music/b.mid", Phone.midi(2));
		// These chars map one to one to bytes under ISO-8859-1. notes.txt therefore gets UTF-8
		// bytes with a byte-order mark in front, and the viewer must show them as the second
		// expected line below.
		Phone.put("music/notes.txt", "\u00EF\u00BB\u00BFcaf\u00C3\u00A9 au lait".getBytes("ISO-8859-1"));
		// UTF-16LE with a byte-order mark first; GB2312 below has no mark, so the viewer must
		// decode it without one.
		Phone.put("music/wide.txt", "\uFEFFwide \u4E2D".getBytes("UTF-16LE"));
		Phone.put("music/gb.txt", "gb \u4E2D\u6587".getBytes("GB2312"));
		// An empty folder must still be listed, with a trailing "/".
		new File(Phone.CARD, "music/sub").mkdirs();
		main = Phone.main();
	}

	/** Sets a settings byte as the settings screen does, and applies it. */
	private static void setByte(int index, int value) {
		RmsManager.writeRecordByte(index, (byte) value, true);
		// applySettings comes after the write, in the same order the settings screen uses.
		main.applySettings();
	}

	@Before
	public void openBrowser() throws Exception {
		setByte(1, 0x03);
		setByte(2, 0x03);
		main.display.setCurrent(main);
		Phone.waitFor(() -> Phone.current() == main);
		Phone.press(Phone.FIRE);
		Phone.select(TextUtil.getText(402));
		Phone.browserAtRoots(main);
	}

	/** The entries of the browser, sorted (the card lists them in no order). */
	private static String entries() {
		List list = main.fileBrowser;
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.getString(i);
		// Sorting makes the joined string compare equal whatever order the card returns.
		java.util.Arrays.sort(names);
		return String.join(" ", names);
	}

	private static String selected() {
		return main.fileBrowser.getString(main.fileBrowser.getSelectedIndex());
	}

	@Test
	public void browsesFoldersAndSupportedFiles() throws Exception {
		assertTrue(entries(), entries().contains("e/"));
		Phone.select("e/");
		Phone.select("music/");
		// With byte 2 at 0x03, the .txt files are left out, while the folder and the wav and mid
		// files show.
		assertEquals("a.wav b.mid sub/", entries());
		assertTrue(main.fileBrowser.folderIcon != null && main.fileBrowser.mediaIcon != null);
		Phone.command("Back");
		assertEquals("e/", main.fileBrowser.model.currentPath);
		// Going back selects the folder just left, not the first entry.
		assertEquals("music/", selected());

		setByte(1, 0x0B);
		Phone.select("music/");
		// With byte 1 at 0x0B, each folder starts with a ".." entry, which 0x03 does not show.
		assertEquals(".. a.wav b.mid sub/", entries());
		Phone.select("..");
		assertEquals("e/", main.fileBrowser.model.currentPath);

		Phone.select("music/");
		Phone.command("Edit path");
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("B");
		Phone.command("Select");
		// Matching ignores case, so the typed "B" selects b.mid.
		assertEquals("b.mid", selected());

		Phone.command("Main menu");
		Phone.select(TextUtil.getText(402));
		// With 0x0B, the browser reopens from the main menu at the last folder; with 0x01 below,
		// it starts at the roots.
		assertEquals("e/music/", main.fileBrowser.model.currentPath);
		setByte(1, 0x01);
		Phone.command("Main menu");
		Phone.select(TextUtil.getText(402));
		assertEquals("", main.fileBrowser.model.currentPath);
		Phone.command("Back");
		// Back at the roots leaves the browser for another list screen.
		assertTrue(Phone.current() instanceof List);
	}

	@Test
	public void viewsTextFilesInEachEncoding() throws Exception {
		// 0x13 adds the .txt files to the listing.
		setByte(2, 0x13);
		Phone.put("music/gone.txt", new byte[1]);
		Phone.select("e/");
		Phone.select("music/");
		assertEquals("a.wav b.mid gb.txt gone.txt notes.txt sub/ wide.txt", entries());
		new File(Phone.CARD, "music/gone.txt").delete(); // listed, then gone: the first load fails
		Phone.select("gone.txt");
		Phone.waitFor(() -> Phone.current() instanceof TextViewer);
		// The failed load leaves the viewer open with no lines.
		assertEquals(0, ((java.util.Vector) Phone.field(Phone.current(), "lines")).size());
		Phone.press(Phone.DOWN);
		// The keys must still work on an empty viewer, and the right soft key returns to the
		// browser.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == main.fileBrowser);
		// a char wider than the width takes a line of its own
		assertEquals("[W, W]", ImageLoader.wrapText("WW", ImageLoader.fonts[0], 1, "?!.,").toString());
		String[] expected = {"gb \u4E2D\u6587", "caf\u00E9 au lait", "wide \u4E2D"};
		String[] names = {"gb.txt", "notes.txt", "wide.txt"};
		for (int i = 0; i < names.length; i++) {
			Phone.select(names[i]);
			Phone.waitFor(() -> Phone.current() instanceof TextViewer);
			assertEquals(expected[i], ((java.util.Vector) Phone.field(Phone.current(), "lines")).elementAt(0));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(() -> Phone.current() == main.fileBrowser);
		}
		main.display.setCurrent(main);
		Phone.waitFor(() -> Phone.current() == main);
		Phone.command("View");
		// The main screen's View command opens a text viewer again.
		Phone.waitFor(() -> Phone.current() instanceof TextViewer);
	}

	@Test
	public void renamesAFile() throws Exception {
		setByte(1, 0x05);
		Phone.start(); // the rename command is read at start
		main = Phone.main();
		// @Before ran against the canvas of the earlier start, so it is run again for the new one.
		openBrowser();
		Phone.put("music/old.wav", Phone.wav(1));
		Phone.select("e/");
		Phone.select("music/");
		main.fileBrowser.selectFirstMatch("old");
		// The row index is kept to check that the rename updates that same row in place.
		int index = main.fileBrowser.getSelectedIndex();
		Phone.command("Rename");
		Phone.waitFor(() -> Phone.current() instanceof RenameForm);
		RenameForm form = (RenameForm) Phone.current();
		form.nameField.setString("new.wav");
		Phone.command("Save");
		assertEquals("new.wav", main.fileBrowser.getString(index));
		assertTrue(new File(Phone.CARD, "music/new.wav").exists());
		// A successful save also closes the file connection the form opened.
		assertFalse(((FileConnection) Phone.field(form, "connection")).isOpen());

		Phone.command("Rename"); // to a name with a path in it: the save fails
		Phone.waitFor(() -> Phone.current() instanceof RenameForm);
		((RenameForm) Phone.current()).nameField.setString("sub/x.wav");
		Phone.command("Save");
		Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.Alert);
		Phone.command("OK"); // the alert's OK returns to the list as it was
		Phone.waitFor("the browser", () -> Phone.current() == main.fileBrowser);
		// After the failed save, the row still shows the earlier name.
		assertEquals("new.wav", main.fileBrowser.getString(index));
	}

	@Test
	public void playsTheFolderFromTheChosenFile() throws Exception {
		Phone.select("e/");
		Phone.select("music/");
		Phone.select("b.mid");
		Phone.waitFor(() -> Phone.current() == main.playback);
		java.util.Vector playlist = (java.util.Vector) Phone.field(main.playback, "playlist");
		assertEquals("file:///e/music/b.mid", playlist.elementAt(main.playback.currentIndex));
		// Only the folder's supported files go into the playlist: a.wav and b.mid, with the .txt
		// files left out at byte 2 = 0x03. The current index points at the file chosen.
		assertEquals(2, playlist.size());
		assertTrue(playlist.contains("file:///e/music/a.wav"));
		Phone.waitFor(() -> main.playback.player != null
				&& main.playback.player.getState() == javax.microedition.media.Player.STARTED);
		// The title is checked separately, since the player may start before the title is set.
		Phone.waitFor(() -> "b.mid".equals(Phone.field(main.playback, "title")));
	}
}
