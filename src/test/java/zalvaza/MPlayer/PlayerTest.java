/*
 * Drives the player screen through simulated keys, menu entries and direct calls, then checks the
 * player, canvas fields read by reflection, and values saved to the record store. All tests share
 * one PlayerCanvas p and its playlist, set up once in start(), so the repeat mode, the current
 * index and the playlist carry from one test to the next. Each test begins back on the player
 * screen. The play helper switches tracks with a relative skipTrack, and awaitTrack then waits
 * until the new track plays and has finished loading.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.ClockPlayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.RmsManager;

public class PlayerTest {
	/**
	 * Shared by every test and set once in start(); nothing resets them between tests.
	 */
	private static MainCanvas main;
	private static PlayerCanvas p;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startClean();
		// The files are put before Phone.main(), so they are there when the browser lists e/music/
		// below.
		Phone.put("music/a.wav", Phone.wav(30));
		Phone.put("music/b.mid", Phone.midi(2));
		Phone.put("music/song.mp3", Phone.resource("song.mp3"));
		// with a tag it does not know and an empty LF line, both skipped
		Phone.put("music/song.lrc", ("[ti:Test Song]\r\n[ar:Tester]\r\n[la:en]\r\n[offset:1]\r\n"
				+ "[00:00.50]first\r\n[00:03.00][00:01.00]second\r\n\n[00:02.00]third\r\n").getBytes("ASCII"));
		Phone.put("music/clip.mp4", Phone.resource("clip.mp4"));
		main = Phone.main();
		p = main.playback;
		// From the main screen: FIRE, the entry with text 402, then the folders down to a.wav.
		// Choosing a.wav starts it and fills the playlist that the other tests pick tracks from.
		Phone.press(Phone.FIRE);
		Phone.select(TextUtil.getText(402));
		Phone.select("e/");
		Phone.select("music/");
		Phone.select("a.wav");
		awaitTrack("a.wav");
	}

	@Before
	public void onThePlayerScreen() throws Exception {
		// Some tests end elsewhere, such as on the main screen or an Alert, so each test first
		// shows the player screen again.
		p.showPlayerScreen();
		Phone.waitFor(() -> Phone.current() == p);
	}

	private static Vector playlist() {
		// Read by reflection on each call, so callers see the live Vector, including entries a
		// test adds or removes.
		return (Vector) Phone.field(p, "playlist");
	}

	private static int indexOf(String name) {
		// Returns the first entry whose text ends with the name. A name that matches no entry
		// throws instead of giving -1, so skipTrack never gets a wrong offset.
		for (int i = 0; i < playlist().size(); i++)
			if (playlist().elementAt(i).toString().endsWith(name))
				return i;
		throw new IllegalArgumentException(name);
	}

	/** Waits until the named track is loaded and playing, and returns its player. */
	private static Player awaitTrack(String name) throws Exception {
		// All four must hold at once: the player has started, the current entry is the named one,
		// the controller has taken the new player's duration, and loading is false. A started
		// player alone could still be the previous track.
		Phone.waitFor(() -> p.player != null && p.player.getState() == Player.STARTED
				&& playlist().elementAt(p.currentIndex).toString().endsWith(name)
				&& p.controller.duration == p.player.getDuration()
				&& Phone.field(p, "loading").equals(Boolean.FALSE));
		// NoticeTask keeps its running work in a static field; waiting until it is null means no
		// NoticeTask work is still going on when the caller continues.
		java.lang.reflect.Field worker = NoticeTask.class.getDeclaredField("worker");
		worker.setAccessible(true);
		Phone.waitFor(() -> worker.get(null) == null);
		return p.player;
	}

	private static Player play(String name) throws Exception {
		Player old = p.player;
		// skipTrack takes an offset from the current index: with the named track at 3 and the
		// current one at 1, this calls skipTrack(2).
		p.skipTrack(indexOf(name) - p.currentIndex);
		// Waiting for a new Player first matters when the named track is already current, since
		// the old player would satisfy awaitTrack at once.
		Phone.waitFor(() -> p.player != old);
		return awaitTrack(name);
	}

	/** Opens the menu and chooses an entry by the keys: a top entry, or an item of a group. */
	private static void menu(int top, int item) throws Exception {
		unnamed.MenuView menu = (unnamed.MenuView) Phone.field(p, "menu");
		Phone.press(Phone.LEFT_SOFT);
		// cursorIndex[0] is the top-level cursor and cursorIndex[1] the cursor inside the open
		// group; a value the keys never reach would loop forever.
		while (menu.cursorIndex[0] != top)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// A negative item stops after choosing the top entry itself, as for Playing.
		if (item < 0)
			return;
		while (menu.cursorIndex[1] != item)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
	}

	private static String message() {
		Vector lines = (Vector) Phone.field(p, "messageLines");
		// Vector.toString gives "[line1, line2]", which is why callers look for "[" followed by
		// the text.
		return lines == null ? "" : lines.toString();
	}

	@Test
	public void showsTheTrackAndItsTime() throws Exception {
		Player player = play("song.mp3");
		assertEquals("Test Song", Phone.field(p, "title"));
		// Durations are in microseconds: 3082000 is 3.082 s.
		assertEquals(3082000, p.controller.duration);
		int x = p.currentPixelX();
		Thread.sleep(300);
		// The position marker's x grows while the clock runs, here over 300 ms.
		assertTrue(p.currentPixelX() > x);
		Image screen = Image.createImage(p.getWidth(), p.getHeight());
		// Painting into an off-screen image checks only that paint runs without throwing.
		p.paint(screen.getGraphics());
		play("b.mid");
		assertEquals("b.mid", Phone.field(p, "title"));
		// Switching tracks closes the previous player.
		assertTrue(player.getState() == Player.CLOSED);
	}

	@Test
	public void keysPauseSkipSeekAndSetTheVolume() throws Exception {
		// Sets mode 0, which other tests change, before playing.
		p.handleCommand("MODE=0");
		Player player = play("a.wav");
		Phone.press(Phone.FIRE);
		// FIRE pauses: the player stops and drops back to PREFETCHED.
		assertEquals(Player.PREFETCHED, player.getState());
		long paused = player.getMediaTime();
		Thread.sleep(100);
		Phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, player.getState());
		// A difference under 100000 µs (0.1 s) shows the clock did not run while paused.
		assertTrue(player.getMediaTime() - paused < 100000);

		Phone.press(Phone.FIRE); // paused, so that the clock stands still
		long t = player.getMediaTime();
		// While paused, each seek is exact. Key 9 adds 1.2 s, # takes away 0.3 s, 2 adds 1 s and 8
		// takes away 1 s, and t follows along: from 4 s it goes to 5.2, 4.9, 5.9 and then 4.9 s.
		Phone.hold(Canvas.KEY_NUM9, 100);
		assertEquals(t += 1200000, player.getMediaTime());
		Phone.hold(Canvas.KEY_POUND, 100);
		assertEquals(t -= 300000, player.getMediaTime());
		Phone.hold(Canvas.KEY_NUM2, 100);
		assertEquals(t += 1000000, player.getMediaTime());
		Phone.hold(Canvas.KEY_NUM8, 100);
		assertEquals(t -= 1000000, player.getMediaTime());
		assertTrue(message(), message().startsWith("[" + TextUtil.getText(103)));
		// A 900 ms hold of RIGHT seeks at least 5 s forward on the same player, whereas a short
		// press skips to the next track.
		Phone.hold(Phone.RIGHT, 900);
		assertTrue(player.getMediaTime() >= t + 5000000);
		assertEquals(player, p.player);
		Phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, player.getState());

		int level = p.volumeControl.getLevel();
		// STAR lowers the volume by 5 and saves it as byte 0 of record store 2, as the level plus
		// one: from 100 the level becomes 95 and the byte 96.
		Phone.hold(Canvas.KEY_STAR, 100);
		assertEquals(level - 5, p.volumeControl.getLevel());
		assertEquals(level - 5 + 1, RmsManager.readByte(2, 0, (byte) 0));
		assertTrue(message(), message().contains(TextUtil.getText(102) + (level - 5) + "%"));

		// Two short holds of 3 mark the loop's start and end; a 900 ms hold clears the loop.
		Phone.hold(Canvas.KEY_NUM3, 100);
		Phone.hold(Canvas.KEY_NUM3, 100);
		assertTrue(p.abLoopSet);
		assertTrue(p.abLoopEnd > p.abLoopStart);
		Phone.hold(Canvas.KEY_NUM3, 900);
		assertFalse(p.abLoopSet);

		Phone.hold(Canvas.KEY_NUM0, 100); // to the end: the next track, or the end of the list
		Phone.waitFor(() -> p.player != player || player.getState() != Player.STARTED);
		// Either way, the old player's clock stands at its full duration.
		assertEquals(player.getDuration(), player.getMediaTime());
	}

	@Test
	public void shortLeftAndRightSkipAndWrap() throws Exception {
		// Plays the last entry. play and awaitTrack match by endsWith, so the tail that
		// substring(17) keeps is enough.
		play(playlist().lastElement().toString().substring(17));
		Player last = p.player;
		// RIGHT on the last entry wraps to index 0, and LEFT on index 0 wraps to the last entry.
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> p.player != last);
		assertEquals(0, p.currentIndex);
		Player first = awaitTrack(playlist().firstElement().toString().substring(17));
		Phone.press(Phone.LEFT);
		Phone.waitFor(() -> p.player != first);
		assertEquals(playlist().size() - 1, p.currentIndex);
	}

	@Test
	public void menuSetsTheModeAndTheOtherItems() throws Exception {
		// Repeat one is saved as byte 1 of record store 2, its check mark moves from the first
		// mode to the second, and the menu closes.
		menu(0, 1); // Mode, Repeat one
		assertEquals(1, p.repeatMode);
		assertEquals(1, RmsManager.readByte(2, 1, (byte) 0));
		unnamed.MenuItem[] modes = ((unnamed.MenuView) Phone.field(p, "menu")).menuItems[0].items;
		assertTrue(modes[1].checked && !modes[0].checked);
		assertFalse(((unnamed.MenuView) Phone.field(p, "menu")).menuVisible);

		// Full screen toggles on each choice and is saved as byte 2.
		menu(2, 1); // Other, Full screen
		assertTrue(p.fullScreen);
		assertEquals(1, RmsManager.readByte(2, 2, (byte) 0));
		menu(2, 1);
		assertFalse(p.fullScreen);

		// The Playing entry opens a list of the playlist, where a track is picked by name.
		menu(1, -1); // Playing
		Phone.select("b.mid");
		awaitTrack("b.mid");
		Phone.waitFor(() -> Phone.current() == p);

		menu(2, 2); // Other, Sleep timer
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("");
		// An empty time is refused with an Alert, so the screen is brought back and the timer is
		// set again, this time with 5 minutes.
		Phone.command(TextUtil.getText(21));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		p.showPlayerScreen();
		menu(2, 2);
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("5");
		Phone.command(TextUtil.getText(21));
		assertTrue(p.sleepTimerActive);
		assertTrue(message(), message().contains("5"));
		// the deadline is 5 minutes away: bring it to now
		java.lang.reflect.Field deadline = PlayerCanvas.class.getDeclaredField("sleepDeadline");
		deadline.setAccessible(true);
		// With the deadline at now, the timer ends the LPlayer MIDlet, which the wait below
		// checks.
		deadline.setLong(p, System.currentTimeMillis());
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& !(MIDletBridge.getCurrentMIDlet() instanceof LPlayer));
	}

	@Test
	public void repeatModesAtTheEndOfATrack() throws Exception {
		Player player = play("b.mid");
		int index = p.currentIndex;
		// With repeat one, the track starts again near zero at its end and the index stays the
		// same.
		p.handleCommand("MODE=1");
		player.setMediaTime(player.getDuration());
		Phone.waitFor(() -> player.getState() == Player.STARTED && player.getMediaTime() < 1000000);
		assertEquals(index, p.currentIndex);

		play(playlist().lastElement().toString().substring(17));
		p.handleCommand("MODE=2");
		// playerUpdate runs on the test thread, so the new index can be checked at once; repeat
		// all wraps from the last entry to 0.
		p.playerUpdate(p.player, PlayerListener.END_OF_MEDIA, null);
		assertEquals(0, p.currentIndex);
		p.handleCommand("MODE=0");
		p.currentIndex = playlist().size() - 1;
		// Without repeat, skipping past either end returns false, and the end of the last track
		// leaves the index where it is.
		assertFalse(p.skipTrack(+1));
		p.playerUpdate(p.player, PlayerListener.END_OF_MEDIA, null);
		assertEquals(playlist().size() - 1, p.currentIndex);
		p.currentIndex = 0;
		p.playerUpdate(p.player, PlayerListener.END_OF_MEDIA, null);
		assertEquals(1, p.currentIndex);
		p.handleCommand("MODE=3");
		p.playerUpdate(p.player, PlayerListener.END_OF_MEDIA, null);
		assertTrue(p.currentIndex >= 0 && p.currentIndex < playlist().size());
		p.handleCommand("MODE=0");
		// An offset of -currentIndex-1 aims at index -1, before the first entry.
		assertFalse(p.skipTrack(-p.currentIndex - 1));
	}

	@Test
	public void lyricsFollowTheTime() throws Exception {
		Player player = play("song.mp3");
		player.stop();
		player.setMediaTime(200000); // with the offset of 1 s: 1.2 s, past "second" at 1.0
		Phone.press(Canvas.KEY_NUM1);
		assertTrue(p.lrcShown);
		// The lines keep the CR of the file's CR LF ends.
		Phone.waitFor(() -> p.lrcLines[1] != null && p.lrcLines[1].toString().startsWith("[second"));
		// lrcLines holds the line before, the current line and the line after.
		assertTrue(p.lrcLines[0].toString().startsWith("[first"));
		assertTrue(p.lrcLines[2].toString().startsWith("[third"));
		Phone.press(Canvas.KEY_NUM1);
		assertFalse(p.lrcShown);
		player.start();

		unnamed.LyricsParser lyrics = (unnamed.LyricsParser) Phone.field(p, "lrcFile");
		// findIndex adds the 1 s offset. -1 s becomes 0 s, before the first line at 0.50, so the
		// result is -1; 1 s becomes 2 s, which gives "third"; 5 s becomes 6 s, past the last
		// stamp, 3.00 of "second".
		assertEquals(-1, lyrics.findIndex(-1000000));
		assertTrue(lyrics.getLine(lyrics.findIndex(1000000)).startsWith("third"));
		assertTrue(lyrics.getLine(lyrics.findIndex(5000000)).startsWith("second"));

		// A stream has no lyrics file, so 1 shows no lyrics and the message holds text 220. The
		// entry is then taken out of both the Vector and the List, so later tests see the old
		// playlist.
		p.addTrack("http://localhost/stream.mp3");
		p.currentIndex = playlist().size() - 1;
		Phone.press(Canvas.KEY_NUM1);
		assertFalse(p.lrcShown);
		assertTrue(message(), message().contains(TextUtil.getText(220).substring(0, 10)));
		playlist().removeElementAt(p.currentIndex);
		((javax.microedition.lcdui.List) Phone.field(p, "playlistView")).delete(p.currentIndex);
		p.currentIndex = 0;
	}

	@Test
	public void rightSoftKeyGoesToTheMainScreenAndPlayReturns() throws Exception {
		// The right soft key goes to the main screen; its command with text 5 comes back.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == main);
		Phone.command(TextUtil.getText(5));
		Phone.waitFor(() -> Phone.current() == p);
	}

	@Test
	public void videoIsLaidIntoItsBox() throws Exception {
		play("clip.mp4");
		ClockPlayer.Video video = (ClockPlayer.Video) p.videoControl;
		assertNotNull(video);
		assertTrue(p.controller.hasVideo && video.visible && video.canvas == p);
		// The picture is placed at (4, 38) and keeps a 64:48 shape within 0.05.
		assertEquals(4, video.x);
		assertEquals(38, video.y);
		assertEquals(64.0 / 48, (double) video.width / video.height, 0.05);
		// OTHER=1 toggles full screen. The left soft key opens the menu and hides the video, and
		// closing the menu shows the video again.
		p.handleCommand("OTHER=1");
		assertTrue(video.fullScreen);
		p.handleCommand("OTHER=1");
		assertFalse(video.fullScreen);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(video.visible);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(video.visible);
	}

	@Test
	public void skinBoxesAndTimes() {
		// H2 is half the width plus 2, V0 centres a box one font high, R-8 is the width less 8,
		// B-1 is the height less a font height less 1, and 5 stays as it is. For a 240 by 320
		// screen and a 16 px font this gives {122, 152, 232, 303, 5}.
		int[] box = p.parseBox("H2,V0,R-8,B-1,5", 5);
		int fontHeight = PlayerCanvas.fonts[0].getHeight();
		assertEquals(p.getWidth() / 2 + 2, box[0]);
		assertEquals((p.getHeight() - fontHeight) / 2, box[1]);
		assertEquals(p.getWidth() - 8, box[2]);
		assertEquals(p.getHeight() - fontHeight - 1, box[3]);
		assertEquals(5, box[4]);
		// Fields that are not given are 0.
		assertEquals(0, p.parseBox("3", 2)[1]);
		// an empty field, such as a sprite's condition, stays empty
		assertEquals("L1", Phone.field(new SkinSprite(p, "2,2,20|0,0,10,10||L1"), "target"));
		// formatTime takes microseconds: 125000000 is 125 s, shown as 02:05, and 721000000 is 721
		// s, shown as 12:01.
		assertEquals("02:05", PlayerCanvas.formatTime(125000000L));
		assertEquals("00:00", PlayerCanvas.formatTime(0));
		assertEquals("12:01", PlayerCanvas.formatTime(721000000L));
		int[] now = (int[]) Phone.field(p, "nowPosBox");
		// The end of the track maps to the right edge of nowPosBox, its x plus its width.
		assertEquals(now[0] + now[2], p.timeToX(p.player.getDuration()));
	}
}
