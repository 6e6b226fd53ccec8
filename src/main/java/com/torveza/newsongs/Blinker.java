package com.torveza.newsongs;

import android.os.Handler;

/**
 * Runs a task every interval while running; the owner starts it by posting runnable and stops it
 * by removing it.
 */
final class Blinker {

	/**
	 * Built with no looper given, so it needs a thread that has one, normally the main thread.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	long interval = 500L;
	boolean running;

	Blinker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Checked after the task, so a task that clears running stops the next post.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
