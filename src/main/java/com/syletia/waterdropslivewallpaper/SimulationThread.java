package com.syletia.waterdropslivewallpaper;

import com.digitalparticle.realwater.Water;
import com.syletia.waterdropslivewallpaper.texture.FrameRateLimiter;

/**
 * Steps the Water simulation in a loop at a limited rate until requestStop is called.
 */
final class SimulationThread extends Thread {
	/**
	 * A member used to signal this thread that it needs to stop (such as pausing
	 * the wallpaper)
	 */
	private volatile boolean stopRequested = false;

	/** A reference to the water simulation object */
	private final Water water;

	/** An object used to perform frame rate limiting */
	private final FrameRateLimiter frameLimiter;

	public SimulationThread(Water water) {
		super();
		this.water = water;
		// Runs at 30 fps until setFrameRate changes it.
		frameLimiter = new FrameRateLimiter(30);
	}

	/** Request stopping of the thread */
	public final void requestStop() {
		stopRequested = true;
	}

	public final void setFrameRate(int frameRate) {
		frameLimiter.setFrameRate(frameRate);
	}

	@Override
	public final void run() {
		// The flag is checked once per step, so a stop takes effect after the current step and
		// throttle finish.
		while (!stopRequested) {
			/* Go one step */
			water.nextStep();
			/* Limit the frame rate if needed */
			frameLimiter.throttle();
		}
	}
}
