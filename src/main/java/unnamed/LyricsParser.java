package unnamed;

import java.util.Vector;

public final class LyricsParser {
    private String[] lines;
    private long[][] timeline;
    private String[] tags;
    private int offset = 0;
    private zalvaza.MPlayer.MainCanvas player;
    public LyricsParser(zalvaza.MPlayer.MainCanvas _player){
        player = _player;
    }

    /**
     * Reads the whole file, then rebuilds tags, lines and timeline from scratch, so nothing from
     * an earlier file is kept.
     */
    public final void loadLyrics(String path) {
        if (player.fileBrowser != null) player.fileBrowser.model.openFile(path);
        try {
            String text = StringUtil.readText(player.fileBrowser.model.readFile());
            LyricsParser x = this;
            int post = 0;
            int tmp = 0;
            // Tag slots: 0 title, 1 artist, 2 album, 3 lyric author.
            x.tags = new String[4];
            x.lines = null;
            x.timeline = null;
            x.offset = 0;
            System.gc();
            String line = null;
            Vector vec = new Vector(); //储存纯文本
            Vector vec2 = new Vector(); //储存时间
            // Only text ending in a newline is read as a line; the search starts at post, the first
            // character after the last newline, so each newline, an empty line's too, is found once.
            while (post >= 0 && (tmp = text.indexOf("\n", post)) >= 0) {
                line = text.substring(post, tmp);
                if (line.length() > 0 && line.startsWith("[")) {
                    if (line.startsWith("[ti:")) {
                        // Drops the four-character prefix and the closing bracket.
                        x.tags[0] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[ar:")) {
                        x.tags[1] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[al:")) {
                        x.tags[2] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[by:")) {
                        x.tags[3] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[offset:")) {
                        // Drops the eight-character prefix and the last two characters.
                        x.offset = Integer.parseInt(line.substring(8, line.length() - 2));
                    } else {
                        // The added space keeps a trailing part after the last ']', so a line made
                        // only of time stamps still yields an empty-text entry.
                        String[] parts = zalvaza.MPlayer.TextUtil.split(line + " ", "]");
                        String l = null;
                        int ptr = 0;
                        // One line may carry several stamps; every stamp points at the same text, the
                        // index it will get in vec.
                        for (int i = 0; i < parts.length - 1; i++) {
                            if (parts[i].startsWith("[")) {
                                try {
                                    l = parts[i].substring(1);
                                    ptr = l.indexOf(":");
                                    long time = 0;
                                    // Times are kept in microseconds. Example: "01:02.50" gives
                                    // 1*60*1000000 + 500000 + 2*1000000 = 62500000; the fraction, of
                                    // any length, is read as six digits of microseconds.
                                    time += ((long) Long.parseLong(l.substring(0, ptr))) * 60 * 1000000;
                                    int ptr2 = 0;
                                    if ((ptr2 = l.indexOf(".")) > ptr) {
                                        time += Integer.parseInt((l.substring(ptr2 + 1) + "000000").substring(0, 6));
                                        time += Integer.parseInt(l.substring(ptr + 1, ptr2)) * 1000000;
                                    } else {
                                        time += Integer.parseInt(l.substring(ptr + 1)) * 1000000;
                                    }
                                    // Stored as "time,lineIndex" and split back into numbers below.
                                    vec2.addElement(time + "," + vec.size());
                                } catch (Exception e) {
                                    // Not a time stamp but another tag, such as [la:en]: skipped.
                                }
                            }
                        }
                        vec.addElement(parts[parts.length - 1]);
                    }
                }
                post = tmp + 1;
                if (!((post >= 0) && (tmp >= 0) && (post > 0))) {
                    break;
                }
            }
            x.timeline = new long[vec2.size()][2];
            String[] ta;
            for (int i = 0; i < vec2.size(); i++) {
                ta = zalvaza.MPlayer.TextUtil.splitN(vec2.elementAt(i).toString(), 2);
                x.timeline[i][0] = ((long) Long.parseLong(ta[0]));
                x.timeline[i][1] = ((long) Long.parseLong(ta[1]));
            }
            // Orders entries by time while keeping each time with its line index, since stamps may
            // appear out of order in the file.
            for (int i = 0; i < x.timeline.length; i++) {
                for (int j = 0; j < x.timeline.length - i - 1; j++) {
                    if (x.timeline[j][0] > x.timeline[j + 1][0]) {
                        final long[] temp = x.timeline[j];
                        x.timeline[j] = x.timeline[j + 1];
                        x.timeline[j + 1] = temp;
                    }
                }
            }
            x.lines = new String[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                x.lines[i] = vec.elementAt(i).toString();
            }
            System.out.println("Lrc Loaded : Total Timeline=" + x.timeline.length);
        } finally {
            // Closed on a failure too, so the file is not left open.
            player.fileBrowser.model.closeFile();
        }
    }

    /**
     * Any bad index, including -1 from findIndex, gives an empty string.
     */
    public final String getLine(int ptr) {
        try {
            return lines[((int) timeline[ptr][1])];
        }catch (Exception e) { return ""; }
    }

    /**
     * Returns the last entry whose time is not after the offset-shifted time, or -1 before the
     * first entry or on failure. One offset unit equals one second on the timeline scale.
     */
    public final int findIndex(final long time) {
        try {
            final long t = time + offset * 1000000;

            for (int i = 0; i < timeline.length; i++) {
                if (t < timeline[i][0]) {
                    return i - 1;
                }
            }
        } catch (Exception e) {return -1;}
        // Time is at or past the last entry.
        return timeline.length - 1;
    }

}
