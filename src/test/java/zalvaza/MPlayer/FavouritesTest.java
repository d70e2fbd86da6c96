/*
 * Drives favourites and direct addresses through the emulated phone. The card holds three
 * supported files in e/music/. The tests run in name order and build on each other. Test 1 needs
 * the favourites to be empty. Test 2 adds three favourites and restarts to show that they are
 * kept. Test 4 relies on the folder holding exactly these files.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Name order makes test1 to test4 run in sequence, because each one depends on the store and
 * player state left by the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {
	private static MainCanvas main;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startClean();
		Phone.put("music/a.wav", Phone.wav(20));
		Phone.put("music/b.mid", Phone.midi(20));
		Phone.put("music/demo.mp3", Phone.resource("song.mp3"));
		main = Phone.main();
	}

	/** From the main screen, an entry of the play menu. */
	private static void playMenu(int text) throws Exception {
		main.display.setCurrent(main);
		// setCurrent takes effect later, so the key press waits until the main screen really
		// shows.
		Phone.waitFor(() -> Phone.current() == main);
		Phone.press(Phone.FIRE);
		Phone.select(TextUtil.getText(text));
	}

	private static Vector playlist() {
		return (Vector) Phone.field(main.playback, "playlist");
	}

	/** Waits until the track of this title plays. */
	private static void playing(String title) throws Exception {
		// loading must be false as well, so a track counts only once its load has finished, not
		// while it is still changing.
		Phone.waitFor(() -> main.playback.player != null && main.playback.player.getState() == Player.STARTED
				&& Phone.field(main.playback, "title").equals(title)
				&& Phone.field(main.playback, "loading").equals(Boolean.FALSE));
	}

	/** Adds the selected entry, or the address, to the favourites, and dismisses the notice. */
	private static void addFavourite() throws Exception {
		Phone.command(TextUtil.getText(7));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(TextUtil.getText(204), ((Alert) Phone.current()).getString());
		// The alert is dismissed through the display right away instead of waiting for its
		// timeout, and sync lets that dismissal finish.
		Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
		Phone.sync();
	}

	private static void address(String text, String command) throws Exception {
		playMenu(15);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		((TextField) ((Form) Phone.current()).get(0)).setString(text);
		// With no command, the address form stays on screen, so addFavourite can add the typed
		// address itself.
		if (command != null)
			Phone.command(command);
	}

	@Test
	public void test1EmptyFavouritesGiveANotice() throws Exception {
		playMenu(14);
		Phone.waitFor(() -> Phone.current() instanceof List && ((List) Phone.current()).size() == 0);
		List list = (List) Phone.current();
		// selCommand is the list's implicit select command; firing it on the empty list must give
		// the "no favourites" notice.
		Phone.display().commandAction((Command) Phone.field(list, "selCommand"), list);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(TextUtil.getText(203), ((Alert) Phone.current()).getString());
	}

	@Test
	public void test2FavouritesAreKeptAndPlayed() throws Exception {
		playMenu(402);
		Phone.select("e/");
		main.fileBrowser.selectFirstMatch("music");
		addFavourite();
		Phone.select("music/");
		main.fileBrowser.selectFirstMatch("a.wav");
		addFavourite();
		address("file:///e/music/b.mid", null);
		addFavourite();

		Phone.start();
		main = Phone.main();
		playMenu(14);
		Phone.select("b.mid");
		playing("b.mid");
		// The favourites keep the order they were added in, with the folder first. Choosing b.mid
		// therefore starts at index 2.
		assertEquals("[file:///e/music/, file:///e/music/a.wav, file:///e/music/b.mid]", playlist().toString());
		assertEquals(2, main.playback.currentIndex);

		playMenu(14);
		Phone.select("music/");
		Phone.waitFor(() -> Phone.current() == main.fileBrowser);
		assertEquals("e/music/", main.fileBrowser.model.currentPath);
	}

	@Test
	public void test3PlaysAnAddressThroughTheNameMap() throws Exception {
		// The short name "demo" resolves to the card's demo.mp3, and the player shows its title as
		// "Test Song".
		address("demo", TextUtil.getText(2));
		playing("Test Song");
		assertEquals("[file:///e/music/demo.mp3]", playlist().toString());

		// Port 0 takes a free local port, and every path returns the same mp3 bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		byte[] song = Phone.resource("song.mp3");
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		server.start();
		try {
			Player old = main.playback.player;
			address("http://localhost:" + server.getAddress().getPort() + "/song.mp3", TextUtil.getText(2));
			// The title stays "Test Song", so playing() alone would pass at once; waiting for a
			// new player object proves the address was loaded.
			Phone.waitFor(() -> main.playback.player != old);
			playing("Test Song");
		} finally {
			server.stop(0);
		}

		address("file:///e/music/none.mp3", TextUtil.getText(2));
		// A file that is missing ends in a message whose lines mention "IO".
		Phone.waitFor(() -> Phone.field(main.playback, "messageLines").toString().contains("IO"));
	}

	@Test
	public void test4ExitStoresThePlaylistForLastPlayed() throws Exception {
		playMenu(402);
		Phone.browserAtRoots(main);
		Phone.select("e/");
		Phone.select("music/");
		Phone.select("b.mid");
		playing("b.mid");
		main.display.setCurrent(main);
		Phone.command(TextUtil.getText(4));
		// Exit stores the playlist on the way out, so the test waits until the MIDlet is gone
		// before starting it again.
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof LPlayer));

		Phone.start();
		main = Phone.main();
		playMenu(19);
		playing("b.mid");
		// The folder holds a.wav, b.mid and demo.mp3, so playing from it gives a playlist of
		// three.
		assertEquals(3, playlist().size());
		assertTrue(playlist().elementAt(main.playback.currentIndex).toString().endsWith("b.mid"));
	}
}
