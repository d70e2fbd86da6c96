/*
 * Plays nothing. It reads the duration from the bytes (MThd for MIDI, ID3 or an MPEG frame sync
 * for MP3, ftyp at offset 4 for MP4 and 3GP, else javax.sound) and keeps a media clock equal to
 * base plus the time since startedAt, scaled by the rate. A thread started by start polls every 10
 * ms; at the duration it stops the clock and sends END_OF_MEDIA. Listeners are called on the
 * calling thread, from a copy of the list.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

/**
 * Stand-in for the phone's media player. It reads the duration, the title and a video's picture
 * size from the data (javax.sound for WAV, AU, AIFF and MIDI, mp3spi for MP3, isoparser for MP4
 * and 3GP) and keeps a media clock that runs while it is started, at its RateControl's rate. There
 * is no sound or picture device here, so it puts out neither.
 */
public final class ClockPlayer implements Player {
    private final Vector listeners = new Vector();
    private String contentType;
    private long duration;
    private String title;
    private int state = UNREALIZED;
    /** The media time at the last start, stop or seek; startedAt is when the clock last started. */
    private long base;
    private long startedAt;
    private Thread clock;

    public final Volume volume = new Volume();
    public final Rate rate = new Rate();
    public final Pitch pitch = new Pitch();
    public final MetaData metaData = new MetaData();
    public final Equalizer equalizer = new Equalizer();
    public final Reverb reverb = new Reverb();
    /** Null unless the data holds a picture. */
    public Video video;

    ClockPlayer(byte[] data) throws MediaException {
        try {
            if (startsWith(data, 0, "MThd")) {
                contentType = "audio/midi";
                duration = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            } else if (startsWith(data, 0, "ID3") || data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0) {
                contentType = "audio/mpeg";
                // mp3spi works out the duration from a file's length.
                File file = File.createTempFile("media", ".mp3");
                AudioFileFormat format;
                try {
                    Files.write(file.toPath(), data);
                    format = new MpegAudioFileReader().getAudioFileFormat(file);
                } finally {
                    file.delete();
                }
                duration = ((Long) format.properties().get("duration")).longValue();
                title = (String) format.properties().get("title");
            } else if (startsWith(data, 4, "ftyp")) {
                readIso(data);
            } else {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
                contentType = "audio/" + format.getType().getExtension();
                duration = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            throw new MediaException("Cannot read the media: " + e);
        }
        // Media whose duration cannot be read is refused here, whereas an MMAPI player may report
        // TIME_UNKNOWN.
        if (duration <= 0) {
            throw new MediaException("Cannot read the media's duration");
        }
    }

    private void readIso(byte[] data) throws Exception {
        IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(data)));
        try {
            MovieBox movie = iso.getMovieBox();
            duration = movie.getMovieHeaderBox().getDuration() * 1000000L / movie.getMovieHeaderBox().getTimescale();
            contentType = startsWith(data, 8, "3g") ? "video/3gpp" : "video/mp4";
            for (Object track : movie.getBoxes(TrackBox.class)) {
                TrackHeaderBox header = ((TrackBox) track).getTrackHeaderBox();
                if (header.getWidth() > 0 && header.getHeight() > 0) {
                    video = new Video((int) header.getWidth(), (int) header.getHeight());
                }
            }
        } finally {
            iso.close();
        }
    }

    private static boolean startsWith(byte[] data, int offset, String magic) {
        if (data.length < offset + magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[offset + i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        long time;
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (base >= duration) {
                base = 0;
            }
            startedAt = System.currentTimeMillis();
            state = STARTED;
            clock = new Thread(new Runnable() {
                public void run() {
                    runClock(Thread.currentThread());
                }
            });
            clock.start();
            time = base;
        }
        fire(PlayerListener.STARTED, new Long(time));
    }

    /** Waits for the media clock to reach the end, then tells the listeners END_OF_MEDIA. */
    private void runClock(Thread self) {
        while (true) {
            synchronized (this) {
                if (clock != self) {
                    return;
                }
                if (getMediaTime() >= duration) {
                    base = duration;
                    state = PREFETCHED;
                    clock = null;
                    break;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        fire(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop() throws MediaException {
        long time;
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            base = getMediaTime();
            state = PREFETCHED;
            clock = null;
            time = base;
        }
        fire(PlayerListener.STOPPED, new Long(time));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            return;
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        deallocate();
        state = CLOSED;
        fire(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        base = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return base;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return base;
        }
        long elapsed = (System.currentTimeMillis() - startedAt) * 1000L * rate.rate / 100000L;
        return Math.min(duration, base + elapsed);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored, so playback ends after one pass, unlike MMAPI, where a count above 1,
     * or -1, repeats the media.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void fire(String event, Object data) {
        Object[] copy = new Object[listeners.size()];
        listeners.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(this, event, data);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public Control[] getControls() {
        return video == null ? new Control[] {volume, rate, pitch, metaData, equalizer, reverb}
                : new Control[] {volume, rate, pitch, metaData, equalizer, reverb, video};
    }

    /** Takes a short name for javax.microedition.media.control, else the full name. */
    public Control getControl(String name) {
        if (name.indexOf('.') < 0) {
            name = "javax.microedition.media.control." + name;
        }
        Control[] controls = getControls();
        for (int i = 0; i < controls.length; i++) {
            Class<?>[] types = controls[i].getClass().getInterfaces();
            for (int j = 0; j < types.length; j++) {
                if (types[j].getName().equals(name)) {
                    return controls[i];
                }
            }
        }
        return null;
    }

    public static final class Volume implements VolumeControl {
        public int level = 100;
        public boolean muted;

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        /**
         * No VOLUME_CHANGED event is sent here, unlike MMAPI, where setLevel and setMute deliver
         * one to the listeners.
         */
        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }

    public final class Rate implements RateControl {
        int rate = 100000;

        public int setRate(int millirate) {
            synchronized (ClockPlayer.this) {
                base = getMediaTime();
                startedAt = System.currentTimeMillis();
                rate = Math.max(getMinRate(), Math.min(getMaxRate(), millirate));
                return rate;
            }
        }

        public int getRate() {
            return rate;
        }

        public int getMaxRate() {
            return 200000;
        }

        public int getMinRate() {
            return 50000;
        }
    }

    public static final class Pitch implements PitchControl {
        /**
         * Always 0 here, whereas an MMAPI PitchControl reports the pitch last set.
         */
        public int getPitch() {
            return 0;
        }

        public int getMaxPitch() {
            return 12000;
        }

        public int getMinPitch() {
            return -12000;
        }
    }

    public final class MetaData implements MetaDataControl {
        public String getKeyValue(String key) {
            return "title".equals(key) ? title : null;
        }
    }

    public static final class Equalizer extends Effect implements EqualizerControl {
    }

    public static final class Reverb extends Effect implements ReverbControl {
    }

    /** The equalizer and the reverb: only their on and off switch. */
    public abstract static class Effect {
        public boolean enabled;

        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** Keeps where the picture would be shown; there is no display device behind it. */
    public static final class Video implements VideoControl {
        public final int sourceWidth, sourceHeight;
        public int x, y, width, height;
        public boolean visible, fullScreen;
        public Object canvas;

        Video(int sourceWidth, int sourceHeight) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            width = sourceWidth;
            height = sourceHeight;
        }

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("mode " + mode);
            }
            canvas = arg;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
            fullScreen = fullScreenMode;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }
    }
}
