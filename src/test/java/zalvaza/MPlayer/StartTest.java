/*
 * Runs three steps in name order on one MIDlet from start(): the main screen comes up without an
 * error, About shows the platform with no %NAME% placeholder left, and Exit ends the MIDlet. The
 * order matters because each step starts where the last left off, which is why test2 presses UP at
 * its end to return the cursor to the first entry.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	private static LPlayer midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Phone.startClean();
	}

	@Test
	public void test1StartsOnTheMainScreen() throws Exception {
		MainCanvas main = Phone.main();
		assertNull(main.errorText);
		assertTrue(Phone.current() == main);
		assertEquals("Play", TextUtil.getText(301));
	}

	@Test
	public void test2AboutShowsThePlatform() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof AboutScreen);
		AboutScreen about = (AboutScreen) Phone.current();
		String text = ((Vector) Phone.field(about, "lines")).toString();
		assertTrue(text, text.contains(System.getProperty("microedition.platform")));
		assertFalse(text, text.matches("(?s).*%[A-Z]+%.*"));
		Phone.command("Back");
		Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
		Phone.press(Phone.UP);
	}

	@Test
	public void test3ExitEndsTheMidlet() throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
		Phone.command("Exit");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
