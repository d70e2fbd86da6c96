package zalvaza.MPlayer;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator and works its keys, commands and memory card. */
final class Phone {
	/**
	 * The emulator's key codes. -6 and -7 are the soft keys that MenuView reads.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** The memory card e/ of the emulator (its roots are c/ and e/). */
	static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");

	private Phone() {
	}

	/** Starts the MIDlet afresh: no record stores, and empty memory cards c/ and e/. */
	static LPlayer startClean() throws Exception {
		// Removes the whole emulator folder, which holds the record stores (--rms file) as well as
		// the cards.
		delete(CARD.getParentFile().getParentFile());
		// Both roots c/ and e/ must exist for the browser to list them.
		new File(CARD.getParentFile(), "c").mkdirs();
		return start();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		f.delete();
	}

	/** Starts the MIDlet (again); its record stores are kept in user.home between starts. */
	static LPlayer start() throws Exception {
		CARD.mkdirs();
		// The file-system implementation gives the MIDlet FileConnection access to the folders
		// under CARD.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem", "zalvaza.MPlayer.LPlayer"});
		// Returns only once startApp has shown the main screen.
		waitFor(() -> current() instanceof MainCanvas);
		return (LPlayer) MIDletBridge.getCurrentMIDlet();
	}

	static MainCanvas main() {
		return (MainCanvas) field(MIDletBridge.getCurrentMIDlet(), "mainCanvas");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		try {
			return display().getCurrent();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Waits until the emulator has handled the events given so far. */
	static void sync() throws InterruptedException {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens once they are
		// handled.
		display().getDisplay().callSerially(done::countDown);
		done.await();
	}

	static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		display().keyReleased(key);
		sync();
	}

	/**
	 * Holds a key down for ms milliseconds, then waits for its repeating task to end. It first
	 * waits out the task of an earlier key, which a new key would keep running.
	 */
	static void hold(int key, long ms) throws InterruptedException {
		// Lets the repeating task of an earlier key end before this key starts.
		Thread.sleep(250);
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
		sync();
		Thread.sleep(250);
	}

	/** Chooses the command with this label on the current screen, once a screen shows it. */
	static void command(String label) throws Exception {
		// Displayable keeps its commands private, so they are read by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		waitFor("a command " + label, () -> {
			Displayable d = current();
			// The lookup is repeated until a screen shows the label. The command is chosen only
			// once.
			Vector commands = d == null ? new Vector() : (Vector) m.invoke(d);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					display().commandAction(c, d);
					sync();
					return true;
				}
			}
			return false;
		});
	}

	/** Chooses the first entry that starts with text, once the current list shows one. */
	static void select(String text) throws Exception {
		waitFor("an entry " + text, () -> {
			Displayable d = current();
			// A screen that is not a List counts as an empty list, so polling goes on.
			List list = d instanceof List ? (List) d : new List("", List.IMPLICIT);
			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i).startsWith(text)) {
					list.setSelectedIndex(i, true);
					// Acts through the list's own select command, read from its selCommand field.
					display().commandAction((Command) field(list, "selCommand"), list);
					sync();
					return true;
				}
			}
			return false;
		});
	}

	/** Once the file browser shows, climbs it to the roots with its Back command. */
	static void browserAtRoots(MainCanvas main) throws Exception {
		waitFor(() -> current() == main.fileBrowser);
		// Each Back climbs one folder, until the path is empty.
		while (main.fileBrowser.model.currentPath.length() > 0)
			command("Back");
	}

	static Object field(Object o, String name) {
		// Walks up the superclasses, so inherited and private fields are found.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor("the condition", condition);
	}

	/** Polls the condition for up to 10 seconds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms. Failing after 10 seconds names the wait and the current screen.
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " on " + current());
			Thread.sleep(20);
		}
	}

	/** Writes a file on the card, such as "music/a.wav", and returns its file:/// URL. */
	static String put(String path, byte[] data) throws Exception {
		File f = new File(CARD, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return "file:///e/" + path;
	}

	static byte[] wav(double seconds) throws Exception {
		// 8000 Hz, 8-bit, mono: 8000 bytes a second. The samples are zeros, so the sound is
		// silent.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		byte[] samples = new byte[(int) (8000 * seconds)];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(samples), format,
				samples.length), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** A MIDI file of one note lasting the given seconds (at 120 beats a minute). */
	static byte[] midi(int seconds) throws Exception {
		// 480 ticks a beat at the default 120 beats a minute is 960 ticks a second. Example: 20
		// seconds ends at tick 19,200.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		javax.sound.midi.Track track = sequence.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), seconds * 960));
		// The end-of-track event sets the length of the file.
		track.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), seconds * 960));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 1, out);
		return out.toByteArray();
	}

	static byte[] resource(String name) throws Exception {
		try (InputStream in = Phone.class.getResourceAsStream("/media/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
