/*
 * Draws the player's start screen with a three-row menu and acts as the command listener for every
 * screen it builds: the playback menu, the favourites list, the address form, the file browser,
 * the path box and the rename form. The constructor sets these screens up and loads favourites
 * from a record store. It also loads a name map from a bundled resource, and creates the file
 * browser only when the device reports file connection support. commandAction routes each command
 * by the screen it came from and fills the shared PlayerCanvas playlist before showing it.
 * applySettings copies stored flag bytes into the browser and player.
 */
package zalvaza.MPlayer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppFlags;
import unnamed.FileBrowser;
import unnamed.ImageLoader;
import unnamed.RenameForm;
import unnamed.RmsManager;
import unnamed.StringUtil;
import unnamed.TextViewer;

public final class MainCanvas extends Canvas implements CommandListener {

	/**
	 * Taken from the midlet in the constructor; every screen switch in this class goes through it.
	 */
	public Display display = null;
	public LPlayer midlet = null;
	private ConfigForm configForm = null;
	private TextViewer textViewer = null;
	/**
	 * Shared player screen; each play path below clears and refills its playlist before showing
	 * it.
	 */
	public PlayerCanvas playback = new PlayerCanvas(this);
	private RenameForm renameForm;
	public EffectManager effects = null;

	/*
	 * 主菜单
	 */
	private static String[] menuItems = {
			TextUtil.getText(301),
			TextUtil.getText(302),
			TextUtil.getText(303), };
	/**
	 * Highlighted row of the start menu, kept within 0..menuItems.length-1 by keyPressed, which
	 * wraps it around at both ends.
	 */
	private int menuIndex = 0;

	private Image logo = null;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private Command playCommand = new Command(TextUtil.getText(5),
			Command.ITEM, 1);
	public Command viewCommand = new Command(TextUtil.getText(12),
			Command.ITEM, 2);
	private Command selectCommand = new Command(TextUtil.getText(2),
			Command.OK, 1); // 通用 选择 OK 命令
	public Command exitCommand = new Command(TextUtil.getText(4),
			Command.EXIT, 2);
	public Command backCommand = new Command(TextUtil.getText(3),
			Command.BACK, 2); // 通用 返回 命令
	private List mainMenu = new List(TextUtil.getText(13), Choice.IMPLICIT);
	private List loveList = new List(TextUtil.getText(14), Choice.IMPLICIT);
	/**
	 * Full addresses behind loveList, stored at the same positions so a list index can look up its
	 * address; loveList itself shows only the part after the last slash.
	 */
	private Vector loveItems = new Vector();
	private AboutScreen aboutScreen = null;
	private Alert alert = null;
	private Command addLoveCommand = new Command(TextUtil.getText(7),
			Command.ITEM, 3);
	private Command editCommand = new Command(TextUtil.getText(304),
			Command.ITEM, 4);
    private Command renameCommand = new Command(TextUtil.getText(305),
			Command.ITEM, 5);
    private Command menuCommand = new Command(TextUtil.getText(306),
			Command.ITEM, 99);

	private Command saveCommand = new Command(TextUtil.getText(6),
			Command.OK, 1);
	private Form urlForm = new Form(TextUtil.getText(15));
	private TextField urlField = new TextField(TextUtil.getText(16), null, 250,
			TextField.ANY);

	public FileBrowser fileBrowser = null;

	private TextBox pathBox = new TextBox(TextUtil.getText(304),
			"", 100, TextField.ANY);

	public String errorText = null;
	/**
	 * Flat pairs from the resource "/d": each even position holds a name and the next position
	 * holds its replacement.
	 */
	private String[] nameMap = null;

	/**
	 * Record 1 of LoveList1 holds the highest record number used so far, and a missing record
	 * reads as "1" so the first item lands in record 2. For example, record 1 reading "3" writes
	 * the item to record 4, then stores "4". Any failure is swallowed, and the item may then be
	 * missing from the visible list.
	 */
	private void saveLove(String item) {
		try {
			RecordStore rs = RecordStore.openRecordStore("LoveList1", true);
			int max = Integer.parseInt(RmsManager.readRecordFrom(rs, 1, "1")) + 1;
			RmsManager.writeRecordTo(rs, max, item);
			RmsManager.writeRecordTo(rs, 1, String.valueOf(max)); // 写入更新后的最大允许值
			loveItems.addElement(item);
			loveList.append(StringUtil.substringAfterLast(item, "/"), null);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Each step first puts its label in step, so a failure anywhere leaves errorText naming the step
	 * that failed instead of throwing out of the constructor.
	 */
	public MainCanvas(LPlayer midlet) {
		String step = "主菜单_装载_创建全局控制器(EQ)";
		try {
			try {
				// A missing logo leaves logo null, which makes paint draw the title text instead.
				logo = Image.createImage("/LOGO.png");
			} catch (Exception e) {
			}
			this.midlet = midlet;
			display = midlet.display;
			step = "主菜单_装载_Title和Commands";
			this.setTitle("LPlayer");
			addCommand(this.selectCommand);
			addCommand(this.exitCommand);
			addCommand(this.playCommand);
			setCommandListener(this);

			step = "我的最爱_初始";
			loveList.addCommand(backCommand);
			loveList.setSelectCommand(selectCommand);
			loveList.setCommandListener(this);
			step = "我的最爱_载入最爱列表";
			loadLove("LoveList1");

			step = "播放选单_初始";
			mainMenu.append(TextUtil.getText(19), null);
			mainMenu.append(TextUtil.getText(402), ImageLoader.loadImage("/d.png")); // 本地文件浏览
			mainMenu.append(TextUtil.getText(14), ImageLoader.loadImage("/love.png")); // 我的最爱
			mainMenu.append(TextUtil.getText(15), ImageLoader.loadImage("/net.png")); // 输入地址
			mainMenu.addCommand(backCommand);
			mainMenu.setSelectCommand(selectCommand);
			mainMenu.setCommandListener(this);

			step = "输入地址页_初始";
			urlForm.append(urlField);
			urlForm.append(TextUtil.getText(201)); // Textfield下额外提示文本
			urlForm.addCommand(selectCommand);
			urlForm.addCommand(backCommand);
			urlForm.addCommand(addLoveCommand);
			urlForm.setCommandListener(this);
			
			step = "特殊文件名映射";
			// The whole resource is read into one buffer sized by available(), decoded, and split
			// on "|" into the pairs used by mapName.
			InputStream ins = this.getClass().getResourceAsStream("/d");
		    byte[] tmp = new byte[ins.available()];
		    ins.read(tmp);
		    ins.close();
		    String st = StringUtil.decodeAuto(tmp);
		    nameMap = TextUtil.split(st, "|");
		   	System.out.println(st);

			if (fileBrowser == null) {
				// Only devices reporting a FileConnection version get a browser; otherwise
				// fileBrowser stays null and the local-files entry shows a notice instead.
				if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
					// 设备支持基于文件系统，则创建文件浏览描述
					step = "文件浏览器_初始";
					fileBrowser = new FileBrowser(TextUtil.getText(402), true); // 本地音乐

					// Bit 0x04 of settings byte 1 enables renaming; it is read only here, so
					// changing it has no effect on an existing canvas.
					if ((RmsManager.readByte(1) & 0x04) == 0x04)
					    	fileBrowser.addCommand(renameCommand);     					   // 重命名
					fileBrowser.addCommand(backCommand);
					fileBrowser.addCommand(addLoveCommand);  // 我的最爱
					fileBrowser.addCommand(editCommand);     // 编辑路径
					fileBrowser.addCommand(menuCommand);     // 主菜单
					fileBrowser.setSelectCommand(selectCommand);
					fileBrowser.setCommandListener(this);
					// Reuses the drive icon already loaded for the local-files entry at index 1 of
					// mainMenu.
					fileBrowser.driveIcon = mainMenu.getImage(1);
					fileBrowser.folderIcon = ImageLoader.loadImage("/a.png"); // 文件夹图标
					fileBrowser.fileIcon = ImageLoader.loadImage("/f.png");
					fileBrowser.mediaIcon = ImageLoader.loadImage("/m.png");
					// extIcons is filled as an image followed by the extension it applies to.
					fileBrowser.extIcons.addElement(ImageLoader.loadImage("/f_t.png")); // 文本文件图标
					fileBrowser.extIcons.addElement(".txt");
					goHome();

					// 手动编辑路径
					pathBox.addCommand(selectCommand);
					pathBox.addCommand(backCommand);
					pathBox.setCommandListener(this);
				}
			}
		} catch (Exception e) {

			// The message names the last step label reached; a later successful applySettings
			// clears it.
			this.errorText = step + "\nJVM:" + e.getMessage();
		}
	}

	private void loadLove(String rms) {
		try {
			/*
			 * <1>RMS为Model 我的最爱: 第一行为整数值，即当前最大允许项目数(即第一排的值) 从第二排到第MAX行，为用户爱听的音频地址串。
			 */
			RecordStore rs = RecordStore.openRecordStore(rms, true);
			// Reads records 2 through the number stored in record 1. A missing count reads as "0",
			// which gives max 1 and an empty loop. With "4" it reads records 2, 3 and 4, skipping
			// empty ones.
			int max = Integer.parseInt(RmsManager.readRecordFrom(rs, 1, "0")) + 1;

			// Both are cleared together so list positions and loveItems indexes stay aligned.
			loveList.deleteAll();
			loveItems.removeAllElements();
			String item = null;
			for (int i = 2; i < max; i++) {
				item = RmsManager.readRecordFrom(rs, i, "");
				if (item.length() > 0) {
					loveItems.addElement(item);
					loveList.append(StringUtil.substringAfterLast(item, "/"), null);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {

		}
	}

	/**
	 * 主界面画面绘制
	 */
	protected final void paint(Graphics g) {
		g.setColor(0x405F25);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x6DA440);
		// Two nested rectangles draw a border and a panel below the header area.
		g.fillRect(2, 34, getWidth() - 4, getHeight() - 30);
		g.setColor(0x8CC464);
		g.fillRect(5, 36, getWidth() - 10, getHeight() - 40);
		if (logo == null) {
			String s = TextUtil.getText(1);

			// Drawing the text in white one pixel off in four directions, then in blue at the
			// centre, gives outlined text.
			g.setColor(0xffffff);
			g.drawString(s, getWidth() / 2 - 1, 10, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString(s, getWidth() / 2 + 1, 10, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString(s, getWidth() / 2, 9, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString(s, getWidth() / 2, 11, Graphics.HCENTER
					| Graphics.TOP);
			g.setColor(0x27537C);
			g.drawString(s, getWidth() / 2, 10, Graphics.HCENTER
					| Graphics.TOP);
		} else {
			g.drawImage(logo, getWidth() / 2, 3, Graphics.HCENTER
					| Graphics.TOP);
		}

		g.setColor(0x0);
		g.setFont(font);

		String ver = "\u03B1Build21";

		// Same outline technique for the build label in the top-left corner.
		g.drawString(ver, 1, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(ver, 1, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(ver, 0, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(ver, 2, 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xADDE8F);
		g.drawString(ver, 1, 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xADDE8F);
		// Rows start at y=35 and are the font height plus 4 pixels apart; with a 12-pixel font,
		// index 2 highlights y=67, matching the text loop below.
		g.fillRect(10, 35 + (menuIndex * (4 + font.getHeight())),
				getWidth() - 20, font.getHeight() + 1);

		g.setColor(0x2E451B);
		for (int i = 0; i < menuItems.length; i++) {
			g.drawString(menuItems[i], getWidth() / 2, 35 + (i * (4 + font.getHeight())),
					Graphics.HCENTER | Graphics.TOP);
		}

	}

	/**
	 * 播放一个文件
	 * 
	 * @param path  文件路径
	 * @return  文件真实路径
	 */
	private String playMapped(String path) {
		// Returns the mapped path so callers can compare it with playlist entries.
		path = mapName(path);
		playback.playFile(path);
		playback.showPlayerScreen();
		return path;
	}

	/**
	 * 使用自定义映射功能，将一个名字变成其他名
	 * @param name  名
	 * @return   变为的名
	 */
	private String mapName(String name) {
		try {
			// Steps through the pairs and replaces the first name that matches, ignoring case. A
			// null map, or an odd trailing entry read past the end, throws, and the name comes
			// back unchanged.
			for (int i = 0;i < nameMap.length;i += 2) {
				if (StringUtil.equalsIgnoreCase(nameMap[i], name)) {
					name = nameMap[i+1];
					break;
				}
			}
		} catch (Exception exception) {
			return name;
		}
		return name;
	}

	/**
	 * 处理按键输入
	 */
	protected final void keyPressed(int keyCode) {
		try {
			if (getGameAction(keyCode) == Canvas.UP) {
				menuIndex -= 1;
			} else if (getGameAction(keyCode) == Canvas.DOWN) {
				menuIndex += 1;
			} else if (getGameAction(keyCode) == Canvas.FIRE) {
				// FIRE acts as the select command sent from this canvas, so it opens the
				// highlighted row.
				commandAction(selectCommand, MainCanvas.this);
			}
			if (menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
			if (menuIndex > menuItems.length - 1) {
				menuIndex = 0;
			}
			repaint();
		} catch (Exception e) {
		}
	}

	/**
	 * 处理命令事件
	 */
	public final void commandAction(Command comm, Displayable disp) {
		if (comm.equals(menuCommand)) {
			display.setCurrent(mainMenu);
		} else if (disp.equals(this)) // 处理主界面命令
		{
			if (comm.equals(exitCommand)) {
				try {
					// Errors from destroyApp are ignored so the ending sequence below still runs.
					midlet.destroyApp(true);
				} catch (Exception e) {
				}
                vservMidlet = midlet;
                // The static flag lets the ending sequence start only once, even if exit is chosen
                // again.
                if (isEndInstanceRunning) {
                    return;
                }
                isEndInstanceRunning = true;
                // Builds a table of string settings and passes it with the midlet to the
                // end-of-session manager, whose showAtEnd runs last.
                configHashTable = new Hashtable();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource",
                    "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens",
                    "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");

            VservManager vservManager = new VservManager(vservMidlet,
                    configHashTable);
                vservManager.showAtEnd();
			} else if (comm.equals(playCommand)) {
				playback.showPlayerScreen();
			} else if (comm.equals(viewCommand)) {
				// textViewer exists only after a text file has been opened, which is also when
				// viewCommand is added to this canvas.
				textViewer.show();
			} else if (comm.equals(selectCommand) && disp.equals(this)) {
				if (menuIndex == 0) {
					display.setCurrent(this.mainMenu);
				} else if (menuIndex == 1) {
					if (aboutScreen == null) {
						aboutScreen = new AboutScreen(this);
					}
					// Resets the scroll position so About always opens at its top.
					aboutScreen.linePixelOffset = 0;
					aboutScreen.topLine = 0;
					display.setCurrent(aboutScreen);
				} else if (menuIndex == 2) {
					if (configForm == null) {
						configForm = new ConfigForm(this);
					}
					// Settings are reloaded before the form is shown so it reflects the stored
					// values.
					configForm.loadSettings();
					midlet.display.setCurrent(configForm);
					configForm.refreshPage();
				}
			}
		} else if (disp.equals(mainMenu)) // 处理主菜单选项
		{
			if (comm.equals(selectCommand)) {
				if (mainMenu.getSelectedIndex() == 0) {
					try {
						RecordStore rs = RecordStore
								.openRecordStore("LastPlay", true);
						String[] header = null;
						try {
							// Record 1 of LastPlay holds "count,index". If splitting the stored
							// value fails, it is read again with ",0" appended, so the index falls
							// back to 0.
							header = TextUtil.splitN(RmsManager.readRecordFrom(rs, 1, "0,0"), 2);
						} catch (Exception e) {
							header = TextUtil.splitN(RmsManager.readRecordFrom(rs, 1, "0") + ",0", 2);
						}
						// The "0" prefix makes an empty field parse as 0. For example, a header of
						// "3,1" gives max 4, loads records 2 to 5 and resumes at track 1.
						int max = Integer.parseInt("0" + header[0]) + 1; // 索引
						if (max <= 0) return;
						playback.clearPlaylist();
						String item = null;
						for (int i = 0; i < max; i++) {
							item = RmsManager.readRecordFrom(rs, i + 2, "");
							if (item.length() > 0) {
								playback.addTrack(item);
							}
						}
						rs.closeRecordStore();

						playback.reset();
						try {
							playback.currentIndex = Integer.parseInt("0" + header[1]);
						} catch (Exception exception) {

						}
						playback.skipTrack(0);
						playback.reset();
					} catch (Exception e) {
					}
					playback.showPlayerScreen();
				} else if (mainMenu.getSelectedIndex() == 1) {
					if (fileBrowser == null) {
						// 若创建文件浏览对象失败...则提示设备不支持
						showInfo(TextUtil.getText(205));
					} else {
						// When bit 0x02 of byte 1 is clear, the browser returns to the top level
						// each time; when set, it keeps the last folder.
						if ((RmsManager.readByte(1) & 0x02) != 0x02) goHome();
						display.setCurrent(fileBrowser);
					}
				} else if (mainMenu.getSelectedIndex() == 2) {
					display.setCurrent(loveList);
				} else if (mainMenu.getSelectedIndex() == 3) {
					display.setCurrent(urlForm);
				}
			} else if (comm.equals(backCommand)) {
				display.setCurrent(this);
			}
		} else if (disp.equals(loveList)) // 处理最爱列表命令
		{
			if (comm.equals(selectCommand)) {
				int selected = loveList.getSelectedIndex();
				if (selected < 0) {
					showInfo(TextUtil.getText(203));
				} else {
					String item = loveItems.elementAt(selected).toString();
					boolean isDir = item.endsWith("/");
					if (isDir) {
						fileBrowser.model.openDirectory(item.substring(8));
						fileBrowser.refreshList();
						display.setCurrent(fileBrowser);
					} else {
						// Plays the chosen item first, then rebuilds the playlist from all
						// favourites. Each one passes through mapName so it compares equal to the
						// mapped item, and currentIndex ends at the last matching position.
						item = playMapped(item);
						// 加载整个Love列表为播放列表
						playback.clearPlaylist();
						for (int i = 0; i < loveItems.size(); i++) {
							String track = mapName(loveItems.elementAt(i).toString());
							playback.addTrack(track);
							if (track.equals(item)) playback.currentIndex = i;
						}
						playback.reset();
					}
				}
			} else if (comm.equals(backCommand)) {
				display.setCurrent(mainMenu);
			}
		} else if (disp.equals(urlForm)) // 处理输入地址命令
		{
			if (comm.equals(selectCommand)) {
				// 开始播放输入的地址
				playback.clearPlaylist();
				// 加入列表，并处理自定义命名字符串
				playback.addTrack(playMapped(urlField.getString()));
				playback.currentIndex = 0;
				playback.reset();
			} else if (comm.equals(backCommand)) {
				display.setCurrent(mainMenu);
			} else if (comm.equals(addLoveCommand)) {
				// 保存到喜爱文件
				saveLove(urlField.getString());
				showInfo(TextUtil.getText(204));
			}
		} else if (disp.equals(renameForm)) // 处理重命名表单命令
		{
			// Switches back to the browser before acting, so both save and back land there.
			display.setCurrent(fileBrowser);
			if (comm.equals(saveCommand)) {
				if (renameForm.save()) {
					String newName = renameForm.nameField.getString();
					// A folder path ends with "/", so the slash is put back on the new name,
					// letting the select handler still treat the entry as a folder.
					if ((!newName.endsWith("/")) & renameForm.path.endsWith("/")) {
						newName = newName + "/";
					}
					fileBrowser.set(fileBrowser.getSelectedIndex(), newName,
							fileBrowser.getImage(fileBrowser.getSelectedIndex()));
				} else {
					showAlert("Error@Saving\n保存失败", AlertType.ERROR);
				}
			}
			renameForm.close();
			// A new form is built for every rename, so the old one is dropped here.
			renameForm = null;
		} else if (disp.equals(pathBox)) {
			display.setCurrent(fileBrowser);
			if (comm.equals(selectCommand)) {
				fileBrowser.selectFirstMatch(pathBox.getString()); // 选择与输入的文本符合的第一项
			}
		} else if (disp.equals(fileBrowser)) // 处理文件浏览命令
		{
			String selected = fileBrowser.getString(fileBrowser
					.getSelectedIndex());
			if (comm.equals(selectCommand)) {
				// Entries ending in "/", and "..", are folders; any other name needs at least four
				// characters before it is opened or played.
				if (selected.endsWith("/") || selected.equals("..")) {
					fileBrowser.changeDirectory(selected);
					fileBrowser.refreshList();
				} else if (selected.length() >= 4) {
					if (selected.toLowerCase().endsWith(".txt")) {
                        fileBrowser.model.openFile("file:///"+fileBrowser.model.currentPath+selected);
						InputStream ins = fileBrowser.model.readFile();
						if (textViewer == null) {
							textViewer = new TextViewer(this);
							addCommand(viewCommand);
						}
						textViewer.load(ins);
						fileBrowser.model.closeFile();
						textViewer.show();
					} else {
						// 开始播放文件浏览器的歌曲 加入列表，并处理自定义命名字符串
						playback.playFile("file:///" + fileBrowser.model.currentPath + selected);
						playback.clearPlaylist();
						int index = 0;
						// Only supported non-text entries of the current folder are added, and
						// index counts added tracks, not entries. If "x.txt", "s.mp3" and "t.mp3"
						// are all supported, selecting "t.mp3" gives currentIndex 1.
						for (int k = 0; k < fileBrowser.model
								.entries.size(); k++) {
							String entry = fileBrowser.model.entries
									.elementAt(k).toString();
							if (fileBrowser.isSupported(entry)) {
								if (!entry.toLowerCase().endsWith(".txt")) {
									playback.addTrack("file:///"
											+ fileBrowser.model.currentPath + entry);
									if (entry.equals(selected)) playback.currentIndex = index;
									index++;
								}
							}
						}
						playback.reset();
						playback.showPlayerScreen();
					}
				}
			} else if (comm.equals(backCommand)) {
                // An empty path is the top level, so back leaves the browser.
                if (fileBrowser.model.currentPath.length()==0) {
					display.setCurrent(mainMenu);
				} else {
                    String path = fileBrowser.model.currentPath;
					// For "E:/music/", trimming the slash gives "E:/music" and the name "music",
					// which is selected after moving up so the cursor returns to the folder just
					// left.
					path = path.substring(0, path.length() - 1); // 当前目录
					String name = path.substring(path.lastIndexOf('/') + 1); // 当前名
					fileBrowser.changeDirectory("..");
					fileBrowser.refreshList();
					fileBrowser.selectFirstMatch(name);
				}
			} else if (comm.equals(addLoveCommand)) {
				// 保存到喜爱文件
				saveLove("file:///" + fileBrowser.model.currentPath + selected);
				showInfo(TextUtil.getText(204));
			} else if (comm.equals(editCommand)) {
				display.setCurrent(pathBox);
			}
			else if (comm.equals(renameCommand)) {
			    renameForm = null;
			    // Builds the same file URL form used for saving favourites and opening files.
			    String path = "file:///" + fileBrowser.model.currentPath + selected;
			    renameForm = new RenameForm(display, path);
				renameForm.addCommand(backCommand);
				renameForm.addCommand(saveCommand);
				renameForm.setCommandListener(this);
			} else if (disp.equals(pathBox)) {
			    if (comm.equals(selectCommand)) {
					fileBrowser.selectFirstMatch(pathBox.getString());
					display.setCurrent(fileBrowser);
				}
				else if (comm.equals(backCommand)) {
					display.setCurrent(fileBrowser);
				}
			}

		}
	}

	/**
	 * 跳转到根目录
	 */
	private void goHome() {
        // An empty path opens the top level of the file system.
        fileBrowser.model.openDirectory("");
        fileBrowser.refreshList();
	}

	/**
	 * 弹出警告界面
	 */
	public final void showAlert(String message, AlertType type) {
		// One Alert is reused; the FOREVER timeout keeps it up until dismissed, after which MIDP
		// returns to the screen that was current before.
		if (this.alert == null) {
			this.alert = new Alert(TextUtil.getText(17));
		}
		this.alert.setString(message);
		this.alert.setTimeout(Alert.FOREVER);
		alert.setType(type);
		display.setCurrent(this.alert);
	}

	/**
	 * 弹出提示
	 */
	public final void showInfo(String info) {
		showAlert(info, AlertType.INFO);
	}

	public final void returnToMain(Object instance) {
		display.setCurrent(this);
	}

	/**
	 * 载入设置数据
	 */
	public final void applySettings() {
		// Byte 0 sets the light level, and bits 0x01 and 0x08 of byte 1 set supported-only and
		// show-root. Byte 2 selects the extension groups for the filter, with a custom list from
		// record 2 of CONFIGS under bit 0x08. Byte 3 becomes the player's load mode.
		try {
			AppFlags.setLightLevel(RmsManager.readByte(0));
			if (fileBrowser != null) {
				byte flags = RmsManager.readByte(1);
				fileBrowser.supportedOnly = ((flags & 0x01) == 0x01);
				fileBrowser.showRoot = ((flags & 0x08) == 0x08);

				byte extFlags = RmsManager.readByte(2);
				String extFilter = "";
				if ((extFlags & 0x01) == 0x01) extFilter += TextUtil.audioExts;
				if ((extFlags & 0x02) == 0x02) extFilter += TextUtil.videoExts;
				if ((extFlags & 0x04) == 0x04) extFilter += TextUtil.imageExts;
				if ((extFlags & 0x08) == 0x08) extFilter += "," + RmsManager.readRecord("CONFIGS", 2, "");
				if ((extFlags & 0x10) == 0x10) extFilter += TextUtil.textExts;
				// A trailing comma ends the comma-joined extension string.
				extFilter += ",";
				fileBrowser.supportedExts = extFilter;
			}
			playback.loadSkin(String.valueOf(0));
			playback.loadMode = RmsManager.readByte(3);
			// Success clears earlier error text, including text left by the constructor.
			errorText = null;
		} catch (Exception e) {
			// Appends to any existing error text instead of replacing it.
			this.errorText = (errorText == null ? "" : errorText + "\n") + e.getMessage();
			e.printStackTrace();
		}
	}

	/**
	 * 特殊命名的处理
	 * @param file 需要识别的文件路径
	 */
	public final void handleSpecialName(String file) {
		// Only the name "fxman", in any case, does anything, and only while no EffectManager
		// exists yet.
		if (StringUtil.equalsIgnoreCase(file, "fxman") && effects == null) {
			try {
				// Loading the equalizer class first turns a missing AMMS API into a
				// ClassNotFoundException with its own message.
				Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
				effects = new EffectManager("FXman", this);
			} catch (ClassNotFoundException e) {
				showAlert(TextUtil.getText(208) + "\n"+TextUtil.getText(209),
						AlertType.ERROR);
				return;
			} catch (Exception ex) {
				showAlert(TextUtil.getText(208), AlertType.ERROR);
				return;
			} catch (Error ex) {
				showAlert(TextUtil.getText(208) + "\n"+TextUtil.getText(209)+"\n"
						+ ex.getMessage(), AlertType.ERROR);
				return;
			}
		}
	}

	/**
	 * Known extensions match case-insensitively; anything else becomes "audio/x-" plus the last
	 * three characters, so "song.aac" gives "audio/x-aac". A url shorter than three characters
	 * makes substring throw.
	 */
	public static String guessMimeType(String url) {
		String mime = null;
		url = url.toLowerCase();

		if (url.endsWith(".wav")) {
			mime = "audio/x-wav";
		} else if (url.endsWith(".mid")) {
			mime = "audio/midi";
		} else if (url.endsWith(".mp3")) {
			mime = "audio/mpeg";
		} else if (url.endsWith(".3gp")) {
			mime = "video/3gpp";
		} else if (url.endsWith(".png")) {
			mime = "image/x-png";
		} else if (url.endsWith(".jpg")) {
			mime = "image/jpeg";
		} else if (url.endsWith(".txt")) {
			mime = "text/plain";
		} else if (url.endsWith(".lrc")) {
			mime = "text/plain";
		} else {
			String ext = url.substring(url.length() - 3);
			mime = "audio/x-" + ext;
		}
		return mime;
	}
	/**
	 * Used only by the exit path; the fields are static so the run-once flag holds across canvas
	 * instances.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
    static boolean isEndInstanceRunning;

}
