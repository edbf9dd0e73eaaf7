/*
 * Sleeps a calling loop so that consecutive throttle calls are at least one frame's time apart.
 */
package com.syletia.waterdropslivewallpaper.texture;

/**
 * Keeps a loop at or under a frame rate: throttle sleeps what is left of the frame's time since
 * the last call.
 */
public final class FrameRateLimiter {
	/** The time one frame may take, in nanoseconds; set from another thread */
	private volatile long frameNanos;

	/** When throttle last returned */
	private long lastFrame = System.nanoTime();

	public FrameRateLimiter(int fps) {
		setFrameRate(fps);
	}

	public final void setFrameRate(int fps) {
		// fps must be positive: 0 throws ArithmeticException, and 30 gives 33,333,333 ns.
		frameNanos = 1000000000L / fps;
	}

	public final void throttle() {
		long left = lastFrame + frameNanos - System.nanoTime();
		if (left > 0) {
			try {
				// Thread.sleep takes milliseconds plus the leftover nanoseconds, e.g. 12,345,678
				// ns becomes 12 ms and 345,678 ns.
				Thread.sleep(left / 1000000, (int) (left % 1000000));
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		// Taken after the sleep, so a late frame is not made up by shorter ones later.
		lastFrame = System.nanoTime();
	}
}
