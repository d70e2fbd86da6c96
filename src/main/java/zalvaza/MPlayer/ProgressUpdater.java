/*
 * Repeats a seek, time-shift or volume step on the shared PlayerCanvas every 200 ms while a key is
 * held, reading player.lastKey on each pass and stopping once it is 0. Each step whose result is
 * not -1 shows a half-second message, and every sleep adds 200 ms to player.keyHoldTime.
 */
package zalvaza.MPlayer;

import javax.microedition.lcdui.Canvas;

public final class ProgressUpdater implements Runnable {

	private PlayerCanvas player;

	public ProgressUpdater(PlayerCanvas player) {
		this.player = player;
	}

	public final void run() {
		// The do-while runs one pass even if the key was already released when the thread started.
		do {
			if (player.lastKey != 0) {
				int presult = -1;
				if (player.lastKey == Canvas.KEY_NUM9) // 9
				{
					// 前进 4%
					presult = player.controller.seekBy((player.controller.duration << 2) / 100);
					if (presult != -1) player.showMessage(TextUtil.getText(101) + player.controller.getPercent() + "%",  500);
				} else if (player.lastKey == Canvas.KEY_POUND) // #
				{
					// 后退 1%
					presult = player.controller.seekBy(-player.controller.duration / 100);
					if (presult != -1) player.showMessage(TextUtil.getText(101) + player.controller.getPercent() + "%",  500);
				} else if (player.lastKey == Canvas.KEY_NUM0) // 0
				{
					// 末尾
					presult = player.controller.seekTo(player.controller.duration);
					if (presult != -1) player.showMessage(TextUtil.getText(101) + "100%", 500);
				} else if (player.lastKey == Canvas.KEY_NUM2) // 2
				{
					presult = player.controller.shiftTime(1000);
					if (presult != -1) player.showMessage(TextUtil.getText(103) + player.controller.getTimeText(),  500);
				} else if (player.lastKey == Canvas.KEY_NUM8) // 8
				{
					presult = player.controller.shiftTime(-1000);
					if (presult != -1) player.showMessage(TextUtil.getText(103) + player.controller.getTimeText(),  500);
				} else if (player.lastKey == Canvas.KEY_NUM7) // 7
				{
					// VOL+
					presult = player.controller.changeVolume(player.volumeStep);
					if (presult != -1) player.showMessage(TextUtil.getText(102) + player.controller.volume + "%",  500);
				} else if (player.lastKey == Canvas.KEY_STAR) // *
				{
					// VOL-
					presult = player.controller.changeVolume(-player.volumeStep);
					if (presult != -1) player.showMessage(TextUtil.getText(102) + player.controller.volume + "%",  500);
				}
			}
			try {
				// An interrupt is ignored and the loop keeps polling.
				Thread.sleep(200);
				player.keyHoldTime += 200;
			} catch (InterruptedException e) {
			}
		} while (player.lastKey != 0);
	}
}
