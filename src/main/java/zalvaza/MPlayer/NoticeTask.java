package zalvaza.MPlayer;

import java.util.Vector;

/**
 * Does the player screen's slow work off the UI thread: code 1 loads a track, code 2 stores the
 * playlist. One worker thread runs the tasks in the order they were given.
 */
public final class NoticeTask implements Runnable {

	private static final Vector queue = new Vector();
	private static Thread worker = null;

	private PlayerCanvas canvas;
	private int code;
	private String mediaPath;

	public NoticeTask(PlayerCanvas canvas) {
		this.canvas = canvas;
	}

	public final void show(int code, String mediaPath, String message) {
		// One object holds one code and path. Calling show again before it runs changes what its
		// queued entry does.
		this.code = code;
		this.mediaPath = mediaPath;
		synchronized (queue) {
			queue.addElement(this);
			// Set and cleared under the same lock as the queue, so a task is never queued with no
			// worker to run it.
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}
		}
	}

	public final void run() {
		while (true) {
			NoticeTask task;
			synchronized (queue) {
				if (queue.isEmpty()) {
					// Cleared while the queue is still locked, so the next show starts a fresh
					// worker.
					worker = null;
					return;
				}
				task = (NoticeTask) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			try {
				if (task.code == 1)
					task.canvas.loadMedia(task.mediaPath);
				else if (task.code == 2)
					task.canvas.saveLastPlay();
			} catch (Exception e) {
				// A failed task must not stop the ones queued after it.
				e.printStackTrace();
			}
		}
	}
}
