/*
 * Drives a skinned media player screen that keeps a playlist, opens a Mobile Media API Player for
 * the chosen track and draws progress, clock, title, lyrics and short messages over a background
 * built from a skin description. Tracks are started through skipTrack or playFile, which hand the
 * path to a NoticeTask. loadMedia then opens the track with openPlayer or openPlayerCached,
 * depending on loadMode, and resets loop, lyric and title state. A thread started in the
 * constructor wakes every 50 ms to expire messages and the sleep timer, record the last media
 * time, enforce the A-B loop, advance the lyric lines and repaint. loadSkin must run before paint
 * or loadMedia, because the layout boxes and icon bars it fills stay null until then.
 */
package zalvaza.MPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.ImageLoader;
import unnamed.LyricsParser;
import unnamed.MenuItem;
import unnamed.MenuView;
import unnamed.RmsManager;
import unnamed.StringUtil;

/**
 * Listens to its own timer box and playlist list as a CommandListener, and to the active Player as
 * a PlayerListener so that it can react to end of media.
 */
public final class PlayerCanvas extends Canvas implements Runnable,
		CommandListener, PlayerListener {

	public MainCanvas app;
	/**
	 * Holds track paths as Strings in the same order as the entries of playlistView, so one index
	 * such as currentIndex addresses both.
	 */
	private Vector playlist = new Vector();
	private List playlistView = new List("Playing", List.IMPLICIT);
	public int currentIndex = 0;
	private MenuView menu = new MenuView();
	private String title = "";

	public Player player = null;
	public RateControl rateControl = null;
	public VolumeControl volumeControl = null;
	public PitchControl pitchControl = null;
	public VideoControl videoControl = null;
	public FramePositioningControl framePositioning = null;
	public PlayerControls controller = new PlayerControls(this);
	int volumeStep = 5;

	/**
	 * Set while openPlayer swaps players; playerUpdate ignores every event and paint skips the
	 * time readout until it is cleared.
	 */
	private boolean loading = false;

	/**
	 * Filled from the Name, Author, Info and Contact lines of the skin description, in that order.
	 */
	private String[] skinInfo = new String[4];
	static final Font[] fonts = ImageLoader.fonts;
	private int[] videoBox = new int[4];
	/**
	 * Text boxes hold seven values read by drawBox: x, y, font index, color, anchor, flags (bit 0
	 * enables scrolling) and a scroll counter that drawBox advances itself; nowPosBox holds the
	 * progress bar's x, y and width.
	 */
	private int[] titleBox, timeBox, nowTimeBox, seekTimeBox, itemBox, nowPosBox;
	/**
	 * Ten values: x, y, width, font index, color of the current lyric group, color of the other
	 * groups, two row fill colors and two opacities used in alternation; a fill color of -1 skips
	 * the fill, and an opacity of -1 gives an opaque fill.
	 */
	int[] lrcBox;
	private int bgColor = 0;
	private Image bgImage = null, nowImage = null;
	Image iconImage = null;
	private SkinSprite[] iconBars;
	/**
	 * Set from lastMediaTime on the stopped and deviceUnavailable events and cleared on started; a
	 * FIRE press seeks here before playing when it is nonzero.
	 */
	private long resumePosition = 0L; // if the player has been stopped,we set this to the time we want to resume.
	int lastKey = 0;
	private int seekDirection = 0;
	/**
	 * Reset to 0 on each directional press; values above 500 count as a hold, and times 10000 give
	 * a seek offset in microseconds, so 800 seeks 8 seconds.
	 */
	long keyHoldTime = 0;

	/**
	 * Modes 1 and 2 both go through openPlayerCached; only mode 2 reads a local file into memory
	 * first.
	 */
	public int loadMode = 0; // 0-Normal! 1-Keep old 2-Keep old + RAM!
	public boolean fullScreen = false;

	// Message
	private int // general message methods
	messageElapsed = 0, messageDuration = 0;
	private boolean showMessage = false;
	private Vector messageLines = null;
	private int messageColor = 0xFFFFFF, messageOffset = 0, messageHeight = 0;

	/**
	 * Also indexes the items of menu group 0: 0 plays on and stops at the list end, 1 repeats the
	 * track, 2 loops the list, 3 picks tracks at random.
	 */
	int repeatMode = 0;

	/**
	 * A new Thread runs this task on every directional key press.
	 */
	private ProgressUpdater seekTask = new ProgressUpdater(this);

	/**
	 * the Last Media Time
	 */
	private long lastMediaTime = 0;
	/**
	 * Only positive readings reach lastMediaTime, so the zero reported after a stop does not erase
	 * the resume point.
	 */
	private static TimeZone timeZone = TimeZone.getDefault(); // Calendar

	// SLEEP part::>
	private static Command backCommand = new Command(TextUtil.getText(3),
			Command.BACK, 2), timerCommand = new Command(TextUtil.getText(21),
			Command.OK, 1);
	/**
	 * Takes at most two digits, read as minutes by commandAction.
	 */
	private TextBox timerBox = new TextBox(TextUtil.getText(213), "10",
			2,
			TextField.NUMERIC);
	private long sleepDeadline = 0;
	public boolean sleepTimerActive = false;

	// A-B LOOP PART::
	public long abLoopStart = 0, abLoopEnd = 0;
	public boolean abLoopSet = false;

	// LRC PART ::>
	private LyricsParser lrcFile = null;
	public boolean lrcShown = false;
	/**
	 * Index of the lyric line now shown; -9 is never one more than a real index, so the first
	 * update rebuilds all three groups.
	 */
	private int lrcLine = -9;
	public Vector[] lrcLines = new Vector[3]; // lines :Pre-sentense, now-sentence, next-sentence

	/**
	 * Kept open while a resource or in-memory player uses it, and closed at the start of the next
	 * loadMedia.
	 */
	private InputStream inputStream;

	public PlayerCanvas(MainCanvas app) {
		setTitle("LPlayer");
		setFullScreenMode(true);
		this.app = app;
		// The refresh thread starts before the menu and skin exist; its per-pass work sits in try
		// blocks, so early passes simply fail quietly.
		new Thread(this).start();

		timerBox.addCommand(backCommand);
		timerBox.addCommand(timerCommand);
		timerBox.setCommandListener(this);

		playlistView.addCommand(backCommand);
		playlistView.setCommandListener(this);

		menu.setListener(this);
		//MODE
		String[] operations = TextUtil.splitN(TextUtil.getText(309), 3);
		MenuItem modeGroup = new MenuItem("mode_list", operations[0]);
		modeGroup.group = true;
		// repeatMode is still 0 here, so the four labels are texts 8 to 11.
		modeGroup.addItem(new MenuItem("MODE=0", TextUtil.getText(8 + repeatMode)));
		modeGroup.addItem(new MenuItem("MODE=1", TextUtil.getText(9 + repeatMode)));
		modeGroup.addItem(new MenuItem("MODE=2", TextUtil.getText(10 + repeatMode)));
		modeGroup.addItem(new MenuItem("MODE=3", TextUtil.getText(11 + repeatMode)));
		menu.addItem(modeGroup);
		//Play list
		playlistView.setTitle(operations[1]);
		menu.addItem(new MenuItem("PLAYING", playlistView.getTitle()));
		//other items
		MenuItem otherGroup = new MenuItem("other", operations[2]);
		otherGroup.group = true;
		operations = TextUtil.split(TextUtil.getText(308), ",");
		for (int i = 0; i < operations.length; i++) {
			otherGroup.addItem(new MenuItem(
					"OTHER=" + i, operations[i]));
		}
		menu.addItem(otherGroup);
		fullScreen = RmsManager.readByte(2, 2, (byte) 0) != 0;
		// Item 1 of group 2 is the full-screen toggle that handleCommand flips for OTHER=1.
		menu.menuItems[2].items[1].checked = fullScreen;
		// init modes
		handleCommand("MODE=" + RmsManager.readByte(2, 1, (byte) 0));
		// LRC
		MenuItem loadLrcItem = new MenuItem("LRC", TextUtil.getText(310));
		operations = TextUtil.split(TextUtil.getText(311), ",");
		for (int i = 0; i < operations.length; i++) {
			loadLrcItem.addItem(new MenuItem(
					"LRC=" + i, operations[i]));
		}
		menu.addItem(loadLrcItem);
	}

	/**
	 * Layers are drawn back to front: background, BG icons, progress bar and times, title, clock,
	 * track counter, L1 icons, lyrics, TP icons, message, bottom bar and finally the menu.
	 */
	protected final void paint(Graphics g) {
		// While full-screen video plays with the menu closed, only black is drawn, so the canvas
		// never covers the video.
		if (fullScreen && videoControl != null && controller.hasVideo
				&& !menu.menuVisible)
			// don't overwrite the video ,even if it has been hidden.
			{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		g.setColor(bgColor);
		g.fillRect(0, 0, getWidth(), getHeight()); // background

		if (bgImage != null)
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		paintIcons(g, "BG");

		g.setFont(fonts[0]);

		int now = 0;
		try {
			if (!loading & player != null) {
				// Pixel column of the current position, used to split the bar into played and
				// unplayed parts.
				now = currentPixelX();
				drawBox(g, (formatTime(player.getMediaTime()) + '/'
						+ formatTime(player.getDuration())),
						nowTimeBox);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (nowImage != null) {
			// Draws the bar one column at a time, taking column 0 of nowImage for columns right of
			// the position and column 1 for the rest.
			for (int i = nowPosBox[0]; i < nowPosBox[0] + nowPosBox[2]; i++)
				g.drawRegion(nowImage, (i > now) ? 0 : 1,
						0, 1, nowImage.getHeight(), Sprite.TRANS_NONE, i,
						nowPosBox[1],
						Graphics.TOP | Graphics.LEFT);

			boolean drawAlpha = !loading & player != null;
			// During a hold, shows the time the release would seek to and shades the bar up to
			// that point, white when seeking forward and black when seeking back.
			if (drawAlpha && keyHoldTime > 500) {
				int color = -1;
				long seekTime = 0;
				switch (seekDirection) {
				case Canvas.RIGHT:
					color = 0xFFFFFF;
					seekTime = player.getMediaTime()
							+ (keyHoldTime * 10000L);
					break;
				case Canvas.LEFT:
					color = 0;
					seekTime = player.getMediaTime()
							- (keyHoldTime * 10000L);
					break;
				}
				if (color != -1) {
					drawBox(g, formatTime(seekTime), seekTimeBox);
					int midLength = timeToX(seekTime) - nowPosBox[0];
					if (midLength > 0)
						ImageLoader.fillTranslucentRect(g,
								nowPosBox[0], nowPosBox[1],
								midLength,
								nowImage.getHeight(), color, 100);
				}
			}
		}

		drawBox(g, title, titleBox);

		// Minutes are zero-padded and hours are not, so 9:05 shows as "9:05".
		Calendar calendar = Calendar.getInstance(timeZone);
		drawBox(g,
				calendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ (calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
						+ calendar.get(Calendar.MINUTE),
				timeBox);

		drawBox(g, (currentIndex + 1) + "/" + playlist.size(), itemBox);
		paintIcons(g, "L1");

		// Draws the previous, current and next lyric groups line by line, each line moving down
		// one font height and switching between the two fill styles; any failure, such as groups
		// not yet built, skips the rest.
		if (lrcShown) {
			try {
				boolean shade = false;
				int i, j, top;
				paintIcons(g, "GQ");
				top = lrcBox[1]; // top
				g.setFont(fonts[lrcBox[3]]);
				for (j = 0; j <= 2; j++)
					for (i = 0; i < lrcLines[j].size(); i++) {
						top += fonts[lrcBox[3]].getHeight();
						int color = (shade ? lrcBox[7]
								: lrcBox[6]);
						int opa = (shade ? lrcBox[9]
								: lrcBox[8]);

						if (color > -1)
							if (opa > -1)
								ImageLoader.fillTranslucentRect(g,
										lrcBox[0],
										top
												- fonts[lrcBox[3]]
														.getHeight(),
										lrcBox[2],
										fonts[lrcBox[3]]
												.getHeight(),
										color, opa);
							else {
								g.setColor(color);
								g.fillRect(
										lrcBox[0],
										top
												- fonts[lrcBox[3]]
														.getHeight(),
										lrcBox[2],
										fonts[lrcBox[3]]
												.getHeight());
							}
						// The middle group, the current line, gets its own text color.
						g.setColor(j == 1 ? lrcBox[4]
								: lrcBox[5]);
						g.drawString(lrcLines[j].elementAt(i)
								.toString(), lrcBox[0],
								top
										- fonts[lrcBox[3]]
												.getHeight(),
								Graphics.TOP
										| Graphics.LEFT);
						shade = !shade;
					}
				paintIcons(g, "GC");
			} catch (Exception e) {
			}
		}
		paintIcons(g, "TP");
		if (showMessage) {
			ImageLoader.fillTranslucentRect(g, 0, 0, getWidth(), messageHeight,
					0, 100);
			g.setColor(messageColor);
			for (int i = 0; i < messageLines.size(); i++)
				g.drawString(messageLines.elementAt(i).toString(),
						getWidth() / 2,
						i * fonts[0].getHeight(),
						Graphics.TOP | Graphics.HCENTER);
		}

		// The bottom bar shows the current repeat-mode label at the left and the app's back
		// command label at the right.
		g.setColor(0x666666);
		g.fillRect(0, getHeight() - fonts[0].getHeight(), getWidth(),
				fonts[0].getHeight());
		g.setColor(0xFFFFFF);
		g.drawString(menu.menuItems[0].items[repeatMode].label, 0,
				getHeight(), Graphics.BOTTOM
						| Graphics.LEFT);
		g.drawString(app.backCommand.getLabel(), getWidth(), getHeight(),
				Graphics.BOTTOM | Graphics.RIGHT);

		menu.paint(g);
	}

	/**
	 * Returns 0 when there is no player or its time can't be read.
	 */
	int currentPixelX() {
		try {
			return timeToX(player.getMediaTime());
		} catch (Exception e) {
			return 0;
		}
	}

	private void loadLrc() {
		if (lrcShown) {
			lrcShown = false;
			return;
		}
		try {
			if (!(playlist.elementAt(currentIndex).toString()
					.toLowerCase().startsWith("file://"))) {
				showMessage(TextUtil.getText(220), 800);
				return;
			}

			// find LrcFile Now
			String trackPath = playlist.elementAt(currentIndex).toString();
			String lrcPath = trackPath
					.substring(0, trackPath.length() - 4); // cutting ".***"
			lrcPath += ".lrc";
			System.out.println(lrcPath);
			if (lrcFile == null)
				lrcFile = new LyricsParser(app);
			lrcFile.loadLyrics(lrcPath);
			showMessage("Lrc载入(Loaded)", 400);
			lrcShown = true;
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(TextUtil.getText(214) + "\n"
					+ e.getMessage() + "\n(LRCMan)", 400);
		}
	}

	/**
	 * Draws s at the box position with the box font and color, then restores the caller's color
	 * and font.
	 */
	private void drawBox(Graphics g, String s, int[] box) {
		int oldcolor = g.getColor();
		Font oldfont = g.getFont();
		try {
			g.setFont(fonts[box[2]]);
			g.setColor(box[3]);
			int shiftX = 0;
			if ((box[5] & 1) == 1) {
				// The overflow past the room from box[0] to the right edge.
				int sx = (ImageLoader.measureWidth(s, fonts[box[2]])
						- (getWidth() - box[0]));
				if (sx > 0) {
					// scroll the text back and forth
					box[6]++;
					if (box[6] > ((sx + 20) << 1))
						box[6] = 0;
					shiftX = box[6];
					if (shiftX > sx + 20)
						shiftX = ((sx + 20) << 1) - shiftX;
					shiftX -= 10;
					if (shiftX > sx)
						shiftX = sx;
					if (shiftX < 0)
						shiftX = 0;
				}
			}
			g.drawString(s, box[0] - shiftX, box[1], box[4]);
		} catch (Exception e) {
		}

		g.setColor(oldcolor);
		g.setFont(oldfont);
	}

	public final void reset() {
		showNotice(2, null, null);
	}

	public final void showPlayerScreen() {
		app.display.setCurrent(this);
		setFullScreenMode(true);
		// Called after setFullScreenMode, so the menu gets the screen size that applies in
		// full-screen mode.
		MenuView.setMetrics(getWidth(), getHeight(), fonts[0]);
	}

	/**
	 * Clears the list and the view together, so their indices stay matched.
	 */
	public final void clearPlaylist() {
		playlistView.deleteAll();
		playlist.removeAllElements();
	}

	/**
	 * Rebuilds the LastPlay store from scratch: record 1 holds "size,currentIndex", then one
	 * record per path in playlist order. Deleting the store first means no entries from a longer
	 * old list remain; every error is ignored.
	 */
	public final void saveLastPlay() {
		try {
			RecordStore db = null;
			try {
				RecordStore.deleteRecordStore("LastPlay");
			} catch (Exception e) {
			}
			db = RecordStore.openRecordStore("LastPlay", true);
			RmsManager.writeRecordTo(db,
					1,
					playlist.size() + ","
							+ currentIndex);
			for (int i = 0; i < playlist.size(); i++)
				RmsManager.writeRecordTo(db, i + 2,
						playlist.elementAt(i).toString());
			db.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Moves by deltaIndex and returns false without change when the list is empty or the target
	 * lies outside it; skipTrack(0) restarts the current track. Example: with 5 tracks at index 4,
	 * +1 returns false.
	 */
	public final boolean skipTrack(int deltaIndex) {
		if (playlist.size() > 0) {
			if (playlist.size() <= currentIndex + deltaIndex)
				return false;
			if (currentIndex + deltaIndex < 0)
				return false;
			currentIndex += deltaIndex;
			String mediaPath = playlist.elementAt(currentIndex).toString();
			showNotice(1, mediaPath, null);
			playlistView.setSelectedIndex(currentIndex, true);
			//Last Play tag
			try {
				RmsManager.writeRecord(
						"LastPlay",
						1,
						playlist.size() + ","
								+ currentIndex);
			} catch (Exception e) {
				RmsManager.writeRecord("LastPlay", 1,
						playlist.size() + ",0");
			}

			return true;
		} else
			return false;
	}

	/**
	 * Events that arrive while a player is being swapped are ignored. Stop and device loss store
	 * the last position for resuming, and start clears it.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (loading)
			return;
		System.out.println(event);
		if (event.equals("deviceUnavailable")) {
			resumePosition = lastMediaTime;
			return;
		}
		if (event.equals("stopped")) {
			resumePosition = lastMediaTime;
			return;
		} else if (event.equals("started")) {
			resumePosition = 0L;
			return;
		} else if (event == PlayerListener.END_OF_MEDIA) {
			if (repeatMode == 0) {
				skipTrack(+1);
			} else if (repeatMode == 1) { //循环当前
				controller.seekTo(0);
			} else if (repeatMode == 2) { //循环列表
				// At the end of the list, wraps to index 0 and restarts from there.
				if (!skipTrack(+1)) {
					currentIndex = 0;
					skipTrack(0);
				}
			} else if (repeatMode == 3) { //随机播放.
				if (playlist.size() > 0) {
					Random random = new Random();

					// The remainder lies between -(size-1) and size-1, so its absolute value is a
					// valid index; the same track may come up again.
					currentIndex = Math.abs(random.nextInt()
							% playlist.size());
					skipTrack(0);
				}
			}
		}
	}

	/**
	 * The menu gets keys first, then key 1 toggles lyrics, FIRE pauses or resumes at the stored
	 * position, and any other key starts hold tracking that keyReleased ends. Errors such as
	 * having no player are ignored.
	 */
	protected final void keyPressed(int keyCode) {
		if (menu.handleKey(keyCode, getGameAction(keyCode)))
			return;
		else if (keyCode == Canvas.KEY_NUM1)
			loadLrc();
		else {
			try {
				if (getGameAction(keyCode) == Canvas.FIRE)
					if (player.getState() == Player.STARTED)
						player.stop();
					else {
						if (resumePosition != 0)
							try {
								controller.seekTo(resumePosition);
							} catch (Exception e) {
							}
						controller.play();
					}
				else {
					lastKey = keyCode;
					seekDirection = getGameAction(keyCode);
					keyHoldTime = 0L;
					(new Thread(seekTask)).start();
				}
			} catch (Exception e) {
			}
		}

		repaint();
	}

	public final int timeToX(long timeMs) {
		try {
			// Maps a media time onto the progress bar, which paint draws from nowPosBox[0] over
			// nowPosBox[2] pixels, so a box of x=10, width=110 at half the duration gives 55 + 10 = 65.
			// Any failure, including a zero or unknown duration, returns 0.
			return (int) (nowPosBox[2] * timeMs / player.getDuration()
					+ nowPosBox[0]);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The menu gets releases first. Releasing after star or 7 stores the volume level plus one;
	 * LEFT and RIGHT skip tracks on a short press and seek on a hold.
	 */
	protected final void keyReleased(int keyCode) {
		if (menu.handleKeyRelease())
			return;
		else if ((lastKey == Canvas.KEY_STAR | lastKey == Canvas.KEY_NUM7) & volumeControl != null) {
			RmsManager.writeByte(2, 0,
					(byte) (volumeControl.getLevel() + 1), true);
		} else if (getGameAction(keyCode) == Canvas.LEFT) {
			if (keyHoldTime < 500L) {
				if (!(skipTrack(-1))) {
					// A short LEFT press on the first track wraps to the last: from index 0,
					// skipTrack(size-1) lands on size-1.
					skipTrack(playlist.size() - 1);
				}
			} else {
				resumePosition = player.getMediaTime()
						- (keyHoldTime * 10000L);
				controller.seekTo(resumePosition);
			}
		} else if (getGameAction(keyCode) == Canvas.RIGHT) {
			if (keyHoldTime < 500L) {
				if (!(skipTrack(+1))) {
					// A short RIGHT press on the last track wraps to the first by moving back
					// currentIndex places.
					skipTrack(-currentIndex);
				}
			} else {
				resumePosition = player.getMediaTime()
						+ (keyHoldTime * 10000L);
				controller.seekTo(resumePosition);
			}
		} else if (keyCode == Canvas.KEY_NUM3) {
			// A held 3 clears the loop; short presses set A and then B, and do nothing once the
			// loop is set.
			if (keyHoldTime > 500)
				resetLoop(true);
			else if (!abLoopSet)
				if (abLoopStart == 0L) {
					abLoopStart = player.getMediaTime();
					showMessage(TextUtil.getText(217), 2000);
				} else {
					abLoopEnd = player.getMediaTime();
					showMessage(TextUtil.getText(218), 2500);
					abLoopSet = true;
				}

		}
		lastKey = 0;
		seekDirection = 0;
	}

	/**
	 * Wraps the text to the screen width less 4 pixels; the overlay is one font height per line
	 * and is hidden by run after the given milliseconds.
	 */
	public final void showMessage(String message, int time) {
		messageLines = ImageLoader.wrapText(message, fonts[0], getWidth() - 4,
				" ");
		messageHeight = messageLines.size() * fonts[0].getHeight();
		messageDuration = time;
		messageElapsed = 0;
		showMessage = true;

		repaint();
	}

	/**
	 * Never returns; each pass does its timing work and then sleeps 50 ms, so message times are
	 * counted in 50 ms steps.
	 */
	public final void run() {
		while (true) {
			if (showMessage) {
				messageElapsed += 50; // ms
				if (messageElapsed >= messageDuration)
					showMessage = false;
			}
			if (sleepTimerActive) {
				if (System.currentTimeMillis() > sleepDeadline) {
					sleepTimerActive = false;
					// When the sleep deadline passes, the app's exit command is fired as if chosen
					// on the main canvas.
					app.commandAction(app.exitCommand, app);
				}
			}
			repaint();
			try {
				// Any exception here, such as no player yet, skips the whole block for this pass.
				if (player.getState() == Player.STARTED) {
					// 播放控制部分
					long pos = player.getMediaTime();
					if (pos > 0)
						lastMediaTime = pos;

					// A-B loop
					if (abLoopSet)
						if (pos >= abLoopEnd)
							controller.seekTo(abLoopStart);

				}
				if (lrcShown)
					if (lrcFile != null) {
						try {
							int index = lrcFile.findIndex(player.getMediaTime());
							// Rebuilds the groups only when the line index changes: a step of one
							// shifts previous and current and wraps only the new next line, while
							// any other jump wraps all three.
							if (lrcLine != index) {
								Vector nextLines = ImageLoader.wrapText(lrcFile.getLine(index
										+ 1),
										fonts[lrcBox[3]], lrcBox[2], " ");

								if (lrcLine == index - 1) {
									lrcLines[0] = lrcLines[1];
									lrcLines[1] = lrcLines[2];
								} else {
									System.out.println("LRC!BIG JUMP: From "
											+ lrcLine + " to "
											+ index);
									lrcLines[0] = ImageLoader.wrapText(
											lrcFile.getLine(index - 1),
											fonts[lrcBox[3]], lrcBox[2], " ");
									lrcLines[1] = ImageLoader.wrapText(
											lrcFile.getLine(index),
											fonts[lrcBox[3]], lrcBox[2], " ");
								}
								lrcLines[2] = nextLines;
								lrcLine = index;
							}
						} catch (Exception e) {
						}
					}
			} catch (Exception e) {
			}

			try {
				Thread.sleep(50); // ms
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Passes the layer name to every non-null bar; iconBars is created only by an IconBar_c skin
	 * line, so painting needs a skin loaded first.
	 */
	private void paintIcons(Graphics g, String barName) {
		for (int i = 0; i < iconBars.length; i++) {
			if (iconBars[i] != null)
				try {
					iconBars[i].draw(g, barName);
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Loads images from /skin/<folder>/ and scales the background to the screen, then reads d1.txt
	 * line by line. IconFirst and AlphaBox lines are painted into the scaled background once,
	 * instead of on every paint.
	 */
	public final void loadSkin(String skinFolder) {
		bgImage = ImageLoader.loadImage("/skin/" + skinFolder
				+ "/bgImage" + ".PNG");
		nowImage = ImageLoader.loadImage("/skin/" + skinFolder + "/Now"
				+ ".PNG");
		iconImage = ImageLoader.loadImage("/skin/" + skinFolder
				+ "/MyIcons" + ".PNG");
		// Draw image
		Graphics bgGraphics = null;
		if (bgImage != null) {
			bgImage = ImageLoader.scaleImage(bgImage, getWidth(),
					getHeight());
			bgGraphics = bgImage.getGraphics();
		}

		try {
			String description = StringUtil.readText(getClass()
					.getResourceAsStream("/skin/" + skinFolder
							+ "/d1" + ".txt"));
			int thisPos = 0, nextPos = 0;
			String thisLine = null;
			int[] alphaBox;
			do {
				// lines end with "\r\n"
				nextPos = description.indexOf("\n", thisPos + 1) - 1;
				if (nextPos < 0)
					break;
				thisLine = description.substring(thisPos, nextPos);

				// Each value starts at a fixed offset after its key, such as index 8 for bgColor,
				// which is read as a decimal int.
				if (thisLine.length() > 0 & !(thisLine.startsWith(";")))
					if (thisLine.startsWith("Name"))
						skinInfo[0] = thisLine.substring(6);
					else if (thisLine.startsWith("Author"))
						skinInfo[1] = thisLine.substring(8);
					else if (thisLine.startsWith("Info"))
						skinInfo[2] = thisLine.substring(7);
					else if (thisLine.startsWith("Contact"))
						skinInfo[3] = thisLine.substring(8);
					else if (thisLine.startsWith("bgColor"))
						bgColor = Integer.parseInt(thisLine.substring(8));
					else if (thisLine.startsWith("VideoBox")) {
						videoBox = parseBox(thisLine.substring(9),
								4);
						layoutVideo();
					} else if (thisLine.startsWith("NowPos")) {
						nowPosBox = parseBox(thisLine.substring(7),
								3);
					} else if (thisLine.startsWith("TitleBox")) {
						titleBox = parseBox(thisLine.substring(9),
								7);
					} else if (thisLine.startsWith("TimeBox")) {
						timeBox = parseBox(thisLine.substring(8),
								7);
					} else if (thisLine.startsWith("NowTimeBox")) {
						nowTimeBox = parseBox(thisLine.substring(11),
								7);
					} else if (thisLine.startsWith("SeekTimeBox")) {
						seekTimeBox = parseBox(thisLine.substring(12),
								7);
					} else if (thisLine.startsWith("ItemBox")) {
						itemBox = parseBox(thisLine.substring(8),
								7);
					} else if (thisLine.startsWith("IconBar_")) {
						int equalsIndex = thisLine.indexOf("=");
						String code = thisLine.substring(8, equalsIndex);
						// IconBar_c=N sizes the array and must come before the numbered IconBar_n
						// lines, which fill slot n with the sprite spec after '='.
						if (StringUtil.equalsIgnoreCase(code, "c"))
							iconBars = new SkinSprite[Integer
									.parseInt(thisLine.substring(10))];
						else
							iconBars[Integer.parseInt(
									code)] = new SkinSprite(this,
											thisLine.substring(1 + equalsIndex));
					} else if (thisLine.startsWith("IconFirst")
							& bgGraphics != null) {
						new SkinSprite(this, thisLine.substring(10)).draw(bgGraphics, "B1");
					} else if (thisLine.startsWith("LRCBox"))
						lrcBox = parseBox(thisLine.substring(7),
								10);
					else if (thisLine.startsWith("AlphaBox=") & bgGraphics != null) {
						alphaBox = parseBox(thisLine.substring(9), 6);
						ImageLoader.fillTranslucentRect(bgGraphics,
								alphaBox[0],
								alphaBox[1],
								alphaBox[2],
								alphaBox[3],
								alphaBox[4],
								alphaBox[5]);
					}
				thisPos = nextPos + 2;
			} while (thisPos > 0);
		} catch (Exception e) {
			System.out.println("ERROR! @LOADING SKIN");
			e.printStackTrace();
		}
	}

	/**
	 * Fits the video inside videoBox while keeping the source aspect ratio, using ratios times
	 * 1000, and anchors it at the box's top-left. Example: box 176x144 (1222) and source 320x240
	 * (1333) keep the width 176 and get height 144*1222/1333 = 132.
	 */
	void layoutVideo() {
		if (videoControl != null) {
			int vWidth = videoBox[2];
			int vHeight = videoBox[3];
			int X = videoBox[0];
			int Y = videoBox[1];
			// clip video
			long boxRatio = vWidth * 1000 / vHeight;
			long videoRatio = videoControl.getSourceWidth() * 1000
					/ videoControl.getSourceHeight();

			if (boxRatio > videoRatio) {
				vWidth = (int) (((vWidth) * videoRatio) / boxRatio);
			} else if (boxRatio < videoRatio) {
				vHeight = (int) (((vHeight) * (boxRatio))
						/ videoRatio);
			}
			try {
				videoControl.setDisplayLocation(X, Y);
				videoControl.setDisplaySize(vWidth, vHeight);
			} catch (Exception e) {
			}
		}
	}

	public final int[] parseBox(String boxString, int count) {
		return parseBox(boxString, count, true);
	}

	/**
	 * Splits a comma list into count ints, leaving 0 for missing values and stopping when the
	 * string runs out. With calc set, a leading H adds half the width, V half the height above the
	 * bottom bar, R the width and B the height above the bottom bar, so "R-20" gives 20 pixels
	 * from the right edge.
	 */
	public final int[] parseBox(String boxString, int count, boolean calc) {
		int[] values = new int[count];
		int thisPos = 0;
		int i = 0;
		int nextPos = 0;
		String part;
		for (i = 0; i < count; i++) {
			nextPos = boxString.indexOf(",", thisPos + 1);
			if (nextPos == -1)
				nextPos = boxString.length();

			part = boxString.substring(thisPos, nextPos);
			if (calc) {
				// H, V, R and B make the value relative to the screen
				int offs = 0;
				if (part.startsWith("H"))
					offs = getWidth() / 2;
				else if (part.startsWith("V"))
					offs = (getHeight() - fonts[0].getHeight()) / 2;
				else if (part.startsWith("R"))
					offs = getWidth();
				else if (part.startsWith("B"))
					offs = getHeight() - fonts[0].getHeight();
				if (offs != 0)
					part = part.substring(1);
				values[i] = Integer.parseInt(part) + offs;

			} else
				values[i] = Integer.parseInt(part);

			thisPos = nextPos + 1;
			if (!(thisPos < boxString.length() && thisPos > -1))
				break;
		}
		return values;
	}

	/**
	 * Loads the given path without changing currentIndex.
	 */
	public final void playFile(String mediaPath) {
		showNotice(1, mediaPath, null);
	}

	/**
	 * Opens the track in the current loadMode, then resets the A-B loop, lyric state, resume point
	 * and title scroll counter for the new track.
	 */
	public final void loadMedia(String filePath) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			inputStream = null;
		}
		if (loadMode == 0)
			openPlayer(filePath);
		else if (loadMode == 1 | loadMode == 2)
			openPlayerCached(filePath);
		System.out.println("Load!");
		resetLoop(false);
		lrcShown = false;
		lrcLines = new Vector[3];
		lrcLine = -9;
		resumePosition = 0L;
		titleBox[6] = 0;
		try {
			title = "";
			MetaDataControl metaData = (MetaDataControl) player
					.getControl("MetaDataControl");
			if (metaData != null) {
				title = metaData.getKeyValue("title");
				if (title == null)
					title = " ";
				else if (title.length() < 1)
					title = " ";
				// A metadata title starting with char 0 or a code of 255 or more is dropped for
				// .mp3 files; blank or "unknown" titles are dropped too, and the file name after
				// the last '/' is used instead.
				if ((title.charAt(0) <= 0) | (title.charAt(0) >= 255))
					if (filePath.toLowerCase().endsWith(".mp3"))
						title = "";
				if (title == " ")
					title = "";
				else if (StringUtil.equalsIgnoreCase(title, "unknown"))
					title = "";
			}
		} catch (Exception e) {
		}
		if (title == null | title.length() == 0)
			title = StringUtil.substringAfterLast(filePath, "/");
		System.out.println("Loaded!");
	}

	/**
	 * Creates the new player before touching the current one and sets loading during the swap. The
	 * steps are realize, release the old player, prefetch, bind controls, rewind, play and add the
	 * listener; returns false if creation or any step fails.
	 */
	private boolean openPlayer(String path) {
		Player created = null;
		Player old = null;
		try {
			if (path.startsWith("res:")) {
				// we want to play a music in resource.
				showMessage("读入资源文件", 800);
				inputStream = getClass().getResourceAsStream(
						path.substring(4));
				String type = MainCanvas.guessMimeType(path);
				created = Manager.createPlayer(inputStream, type);
			} else {
				showMessage("打开文件", 800);
				created = Manager.createPlayer(path);
			}
		} catch (IOException ioex) {
			showMessage("程序:IO异常\n" + ioex.getMessage(), 800);
		} catch (MediaException mex) {
			showMessage("程序:媒体异常\n" + mex.getMessage(), 800);
		} catch (Exception ex) {
			showMessage("程序:其他异常\n" + ex.getMessage(), 800);
		} // end of try-catch part.

		if (created != null) {
			loading = true;
			System.out.println("Temp Player ---OK");
			System.out.println("Start Exchange");
			old = player;
			player = created;
			System.out.println("Start Exchange ---OK");
			try {
				player.realize();
				System.out.println("realize ---OK");
				// The old player is released only after the new one is realized, so a failed
				// realize leaves the old one still in place (see the catch below).
				if (old != null) {
					try {
						old.removePlayerListener(this);
						System.out.println("Remove Play Listener");
						old.stop();
						System.out.println("Stoped");
						old.deallocate();
						old.close();
						System.out.println("Closed");
					} catch (Exception e) {
						System.out.println("Error! While stoping player.now");
						e.printStackTrace();
					}
				}

				player.prefetch();
				System.out.println("prefetch ---OK");
				controller.bindPlayer(player);
				System.out.println("Controls ---OK");
				try {
					player.setMediaTime(0L);
				} catch (Exception e) {
				}
				controller.play();
				System.out.println("StartPlay ---OK");
				player.addPlayerListener(this);
				System.out.println("Listener ---OK");
			} catch (Exception e) {
				System.out.println("Error! While open player.now");
				e.printStackTrace();
				showMessage("装载音乐错误\n" + e.getMessage(), 800);
				// The failed player is closed, and an old one that was not yet released is
				// put back.
				created.close();
				if (old != null && old.getState() != Player.CLOSED)
					player = old;
				loading = false;
				return false;
			}
			System.out.println("End Of Loading2");
			loading = false;
			return true;
		} else
			return false;
	}

	/**
	 * Unlike openPlayer, closes the current player before prefetching the new one, so a failure
	 * here leaves no player playing. In mode 2, a local file is read whole into memory when its
	 * size is below the free heap measured after a garbage collection.
	 */
	private boolean openPlayerCached(String path) {
		Player created = null;
		try {
			if (path.startsWith("res:")) {
				// we want to play a music in resource.
				showMessage("读入资源文件", 800);
				inputStream = getClass().getResourceAsStream(
						path.substring(4));
				String type = MainCanvas.guessMimeType(path);
				created = Manager.createPlayer(inputStream, type);
			} else {
				showMessage("打开文件", 800);
				if (loadMode == 2
						& path.toLowerCase().startsWith("file:")) {
					app.fileBrowser.ram.openFile(path);
					// if we have enough heap remaining...
					System.gc();
					if (app.fileBrowser.ram.fileConnection.fileSize() < Runtime.getRuntime()
							.freeMemory()) {
						System.out.println("WARNING: READ TO RAM");
						inputStream = app.fileBrowser.ram
								.readFile();
						created = Manager.createPlayer(inputStream,
								MainCanvas
										.guessMimeType(path));
						app.fileBrowser.ram.closeFile();
					} else {
						System.out.println("WARNING: READ TO RAM > too big!");
						app.fileBrowser.ram.closeFile();
						created = Manager.createPlayer(path);
					}
				} else
					created = Manager.createPlayer(path);
			}
		} catch (IOException ioex) {
			showMessage("程序:IO异常\n" + ioex.getMessage(), 800);
		} catch (MediaException mex) {
			showMessage("程序:媒体异常\n" + mex.getMessage(), 800);
		} catch (Exception ex) {
			showMessage("程序:其他异常\n" + ex.getMessage(), 800);
		} // end of try-catch part.

		if (created != null) {
			if (player != null) {
				try {
					player.stop();
					player.removePlayerListener(this);
				} catch (Exception e) {
				}
				player.close();
			}
			player = created;
			try {
				player.prefetch();
				controller.bindPlayer(player);
				controller.play();
				// Media settings are applied after play starts, for the freshly bound controls.
				controller.applyMediaSettings();
				player.addPlayerListener(this);

				return true;
			} catch (Exception e) {
				showMessage("装载音乐错误\n" + e.getMessage(), 800);
				player.close();
				return false;
			}
		}
		return false;
	}

	private void showNotice(int code, String mediaPath, String message) {
		new NoticeTask(this).show(code, mediaPath, null);
	}

	// p is a media time in microseconds
	static String formatTime(long p) {
		String result = "";
		int millis = (int) (p / 1000L);
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		if (minutes >= 10)
			result += minutes + (":");
		else if (minutes > 0)
			result += ("0" + minutes + ":");
		else
			result += ("00:");
		if (seconds >= 60)
			seconds %= 60;
		if (seconds >= 10)
			result += seconds;
		else if (seconds > 0)
			result += ("0" + seconds);
		else
			result += ("00");
		return result;
	}

	private void resetLoop(boolean noticeIt) {
		abLoopStart = 0;
		abLoopEnd = 0;
		abLoopSet = false;
		if (noticeIt)
			showMessage(TextUtil.getText(219), 1000);
	}

	/**
	 * Dispatches menu item ids. MODE= and the full-screen toggle are stored in settings, and the
	 * check marks are kept in step with the fields.
	 */
	public final void handleCommand(String name) {
		if (name.equals("System.Right")) {
			app.midlet.display.setCurrent(app);
		} else if (name.equals("System.Hide")) {
			if (videoControl != null)
				videoControl.setVisible(false);
		} else if (name.equals("System.Show")) {
			if (videoControl != null)
				videoControl.setVisible(true);
		} else if (name.startsWith("MODE=")) {
			menu.menuItems[0].items[repeatMode].checked = false;
			repeatMode = Integer.parseInt(name.substring(5));
			RmsManager.writeByte(2, 1,
					(byte) repeatMode, true);
			menu.menuItems[0].items[repeatMode].checked = true;
		} else if (name.startsWith("OTHER=")) {
			int nIndex = Integer.parseInt(name.substring(6));
			if (nIndex == 0) {
				app.handleSpecialName("fxman");
				if (app.effects != null)
					app.effects.applySettings();
			} else if (nIndex == 1) {
				fullScreen = !fullScreen;
				try {
					videoControl.setDisplayFullScreen(fullScreen);
				} catch (Exception e) {
				}
				RmsManager.writeByte(2, 2,
						(byte) (fullScreen ? 1 : 0), true);
				// Finds the toggled item through the menu cursor, so this check mark is only right
				// when the command comes from the menu.
				menu.menuItems[menu.cursorIndex[0]].items[menu.cursorIndex[1]].checked = fullScreen;
			} else if (nIndex == 2) { // Sleep Timer
				if (sleepTimerActive) {
					sleepTimerActive = false;
					menu.menuItems[menu.cursorIndex[0]].items[menu.cursorIndex[1]].checked = false;
					showMessage(TextUtil.getText(216), 1200);
				} else
					app.display.setCurrent(timerBox);
			} else if (nIndex == 3) { // A-B Loop Mode.
				// Works like the 3 key, except that choosing it while a loop is set clears the
				// loop.
				if (abLoopSet)
					resetLoop(true);
				else if (abLoopStart == 0L) {
					abLoopStart = player.getMediaTime();
					showMessage(TextUtil.getText(217), 2000);
				} else {
					abLoopEnd = player.getMediaTime();
					showMessage(TextUtil.getText(218), 2500);
					abLoopSet = true;
				}
			}
		} else if (name == "PLAYING") {
			try {
				playlistView.setSelectedIndex(currentIndex, true);
			} catch (Exception e) {
			}
			app.display.setCurrent(playlistView);
		} else if (name.startsWith("LRC=")) {
			int nIndex = Integer.parseInt(name.substring(4));
			if (nIndex == 0)
				loadLrc();
		}
	}

	/**
	 * Choosing a playlist entry becomes a relative skip from currentIndex. Back also returns to
	 * the player, and the timer box turns its minutes into a deadline, with "10" giving 600000 ms.
	 */
	public final void commandAction(Command cmd, Displayable display) {
		if (display.equals(playlistView)) {
			if (cmd.equals(List.SELECT_COMMAND)) {
				skipTrack((playlistView.getSelectedIndex() - currentIndex));
			}
			showPlayerScreen();
		} else if (display.equals(timerBox)) {
			if (cmd.equals(backCommand)) {
				showPlayerScreen();
			} else if (cmd.equals(timerCommand)) {
				try {
					long dTime = Long.parseLong(timerBox.getString()) * 1000 * 60;
					sleepDeadline = System.currentTimeMillis() + dTime;
					sleepTimerActive = true;
					menu.menuItems[menu.cursorIndex[0]].items[menu.cursorIndex[1]].checked = true;
					showMessage(TextUtil.replaceAll("%x%",
							timerBox.getString(), TextUtil.getText(215)), 2000);
					showPlayerScreen();
				} catch (Exception e) {
					// Empty or non-numeric input shows an error alert and leaves the timer off.
					e.printStackTrace();
					app.showAlert(TextUtil.getText(214),
							AlertType.ERROR);
				}
			}
		}
	}

	/**
	 * The list view shows only the part after the last '/', while playlist keeps the full path.
	 */
	public final void addTrack(String path) {
		playlist.addElement(path);
		playlistView.append(StringUtil.substringAfterLast(path, "/"), null);
	}

}// end of PlayerCanvas
