/*
 * Reads a timed lyrics file through app.fileBrowser.model and turns it into sorted time stamps
 * that point at text lines. loadLyrics must run first: it fills lines, timeline, tags and offset,
 * which getLine and findIndex then read. During the read, each stamp is kept as a "time,textIndex"
 * string and parsed into timeline once the text has been scanned. A player finds the current stamp
 * with findIndex(time) and passes that index to getLine.
 */
package unnamed;

import java.util.Vector;

public final class LyricsParser {
    private String[] lines;
    /**
     * Each row is {time in microseconds, index into lines}, sorted by time once loading ends.
     */
    private long[][] timeline;
    /**
     * Header values in the order ti, ar, al, by; an entry stays null when its header is absent.
     */
    private String[] tags;
    /**
     * Read from the offset header; findIndex multiplies it by 1000000, so one unit is one second.
     */
    private int offset = 0;
    private zalvaza.MPlayer.MainCanvas app;
    public LyricsParser(zalvaza.MPlayer.MainCanvas _app){
        app = _app;
    }

    public final void loadLyrics(String path) {
        if (app.fileBrowser != null) app.fileBrowser.model.openFile(path);
        try {
            String text = StringUtil.readText(app.fileBrowser.model.readFile());
            int post = 0;
            int newline = 0;
            tags = new String[4];
            lines = null;
            timeline = null;
            // Earlier results are dropped before parsing, so a new load never mixes with the last
            // one.
            offset = 0;
            System.gc();
            String line = null;
            Vector texts = new Vector(); //储存纯文本
            Vector stamps = new Vector(); //储存时间
            // Only text ending in a newline is read as a line; the search starts at post, the first
            // character after the last newline, so each newline, an empty line's too, is found once.
            while (post >= 0 && (newline = text.indexOf("\n", post)) >= 0) {
                line = text.substring(post, newline);
                if (line.length() > 0 && line.startsWith("[")) {
                    if (line.startsWith("[ti:")) {
                        // Header values drop the four-character prefix and the last character of
                        // the line.
                        tags[0] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[ar:")) {
                        tags[1] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[al:")) {
                        tags[2] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[by:")) {
                        tags[3] = line.substring(4, line.length() - 1);
                    } else if (line.startsWith("[offset:")) {
                        // Unlike the headers above, two trailing characters are cut here; a value
                        // that is not an int throws out of loadLyrics.
                        offset = Integer.parseInt(line.substring(8, line.length() - 2));
                    } else {
                        String[] parts = zalvaza.MPlayer.TextUtil.split(line + " ", "]");
                        String l = null;
                        int ptr = 0;
                        // One line may carry several stamps; every stamp points at the same text, the
                        // index it will get in texts.
                        for (int i = 0; i < parts.length - 1; i++) {
                            // A piece that does not start with "[" is skipped and gets no stamp.
                            if (parts[i].startsWith("[")) {
                                try {
                                    l = parts[i].substring(1);
                                    ptr = l.indexOf(":");
                                    long time = 0;
                                    // Times are kept in microseconds. Example: "01:02.50" gives
                                    // 1*60*1000000 + 500000 + 2*1000000 = 62500000; the fraction, of
                                    // any length, is read as six digits of microseconds.
                                    time += Long.parseLong(l.substring(0, ptr)) * 60 * 1000000;
                                    int ptr2 = 0;
                                    if ((ptr2 = l.indexOf(".")) > ptr) {
                                        time += Integer.parseInt((l.substring(ptr2 + 1) + "000000").substring(0, 6));
                                        time += Integer.parseInt(l.substring(ptr + 1, ptr2)) * 1000000;
                                    } else {
                                        time += Integer.parseInt(l.substring(ptr + 1)) * 1000000;
                                    }
                                    stamps.addElement(time + "," + texts.size());
                                } catch (Exception e) {
                                    // Not a time stamp but another tag, such as [la:en]: skipped.
                                }
                            }
                        }
                        // The piece after the last "]" is the lyric text, added even when no stamp
                        // on the line parsed.
                        texts.addElement(parts[parts.length - 1]);
                    }
                }
                post = newline + 1;
                if (!((post >= 0) && (newline >= 0) && (post > 0))) {
                    break;
                }
            }
            timeline = new long[stamps.size()][2];
            String[] pair;
            for (int i = 0; i < stamps.size(); i++) {
                pair = zalvaza.MPlayer.TextUtil.splitN(stamps.elementAt(i).toString(), 2);
                timeline[i][0] = Long.parseLong(pair[0]);
                timeline[i][1] = Long.parseLong(pair[1]);
            }
            // Bubble sort on time; the strict ">" never swaps equal times, so they keep file
            // order.
            for (int i = 0; i < timeline.length; i++) {
                for (int j = 0; j < timeline.length - i - 1; j++) {
                    if (timeline[j][0] > timeline[j + 1][0]) {
                        final long[] temp = timeline[j];
                        timeline[j] = timeline[j + 1];
                        timeline[j + 1] = temp;
                    }
                }
            }
            // Texts stay in file order; only timeline is sorted, so its second column is needed to
            // reach the text.
            lines = new String[texts.size()];
            for (int i = 0; i < texts.size(); i++) {
                lines[i] = texts.elementAt(i).toString();
            }
            System.out.println("Lrc Loaded : Total Timeline=" + timeline.length);
        } finally {
            // Closed on a failure too, so the file is not left open.
            app.fileBrowser.model.closeFile();
        }
    }

    /**
     * Takes a timeline index, not a text index; a negative or too-large index, or nothing loaded,
     * gives "".
     */
    public final String getLine(int ptr) {
        try {
            return lines[((int) timeline[ptr][1])];
        }catch (Exception e) { return ""; }
    }

    /**
     * Returns the last stamp whose time is at most time plus the offset. Example: stamps at 0, 5 s
     * and 10 s with t = 7 s: the loop stops at i = 2 because 7 s < 10 s and returns 1. Before the
     * first stamp it returns -1, as it does when nothing is loaded.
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
        // Reached when t is at or past every stamp, so the last entry is current.
        return timeline.length - 1;
    }

}
