package zalvaza.MPlayer;

import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import unnamed.RmsManager;

/**
 * Drives the player screen's media player: its controls, the time and the volume. Each action
 * returns -1 when it could not act.
 */
public final class PlayerControls {

	private PlayerCanvas canvas;

	/** In microseconds. */
	public long duration = 0;
	public int volume = 0;
	public int rateValue = 0, minRate = 0, maxRate = 0;
	public int pitchValue = 0, minPitch = 0, maxPitch = 0;
	public boolean hasVideo = false;

	public PlayerControls(PlayerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Takes the player's controls into the player screen, sets the stored volume and puts a video
	 * on the screen.
	 */
	public final void bindPlayer(Player player) {
		// Each control is null where the player lacks it. Every use checks for null first.
		canvas.volumeControl = (VolumeControl) player.getControl("VolumeControl");
		canvas.rateControl = (RateControl) player.getControl("RateControl");
		canvas.pitchControl = (PitchControl) player.getControl("PitchControl");
		canvas.videoControl = (VideoControl) player.getControl("VideoControl");
		canvas.framePositioning = (FramePositioningControl) player.getControl("FramePositioningControl");
		duration = player.getDuration();
		if (canvas.rateControl != null) {
			rateValue = canvas.rateControl.getRate();
			minRate = canvas.rateControl.getMinRate();
			maxRate = canvas.rateControl.getMaxRate();
		}
		if (canvas.pitchControl != null) {
			pitchValue = canvas.pitchControl.getPitch();
			minPitch = canvas.pitchControl.getMinPitch();
			maxPitch = canvas.pitchControl.getMaxPitch();
		}
		applyMediaSettings();
		hasVideo = canvas.videoControl != null;
		if (hasVideo) {
			// Direct video must be set up on the canvas before it is laid out and shown.
			canvas.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			canvas.layoutVideo();
			try {
				// A failed full-screen switch is ignored, and the video still shows in its layout.
				canvas.videoControl.setDisplayFullScreen(canvas.fullScreen);
			} catch (Exception e) {
			}
			canvas.videoControl.setVisible(true);
		}
	}

	public final int play() {
		try {
			canvas.player.start();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Sets the volume that the player screen stored: ConByte record 2, byte 0, level + 1. */
	public final void applyMediaSettings() {
		if (canvas.volumeControl == null)
			return;
		// 0 means no volume was stored. A level L is stored as L+1. Example: 51 sets level 50.
		int stored = RmsManager.readByte(2, 0, (byte) 0);
		if (stored > 0)
			canvas.volumeControl.setLevel(stored - 1);
		// Reads the level back, since the player may not take the stored one.
		volume = canvas.volumeControl.getLevel();
	}

	/**
	 * Moves to time t, kept within 0..duration. A track that has played to its end plays again
	 * from there.
	 */
	public final int seekTo(long t) {
		try {
			Player player = canvas.player;
			// Stopped at or past the end: a finished track starts again after the seek.
			boolean ended = player.getState() != Player.STARTED
					&& player.getMediaTime() >= duration;
			player.setMediaTime(Math.max(0, Math.min(t, duration)));
			if (ended)
				player.start();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public final int seekBy(long delta) {
		try {
			return seekTo(canvas.player.getMediaTime() + delta);
		} catch (Exception e) {
			return -1;
		}
	}

	public final int shiftTime(int ms) {
		// The long multiply avoids int overflow. Example: 5000 ms is 5,000,000 µs.
		return seekBy(ms * 1000L);
	}

	public final int changeVolume(int step) {
		if (canvas.volumeControl == null)
			return -1;
		// setLevel returns the level actually set, which VolumeControl keeps within 0..100.
		volume = canvas.volumeControl.setLevel(canvas.volumeControl.getLevel() + step);
		return volume;
	}

	public final int getPercent() {
		try {
			// Multiplied before dividing, in long. Example: 30,000,000 of 120,000,000 µs gives 25.
			// A zero duration or no player throws, and the result is 0.
			return (int) (canvas.player.getMediaTime() * 100 / duration);
		} catch (Exception e) {
			return 0;
		}
	}

	public final String getTimeText() {
		try {
			return PlayerCanvas.formatTime(canvas.player.getMediaTime());
		} catch (Exception e) {
			return "";
		}
	}
}
