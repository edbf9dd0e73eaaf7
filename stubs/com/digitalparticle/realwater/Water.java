// Stand-in for the water library com.digitalparticle.realwater, which is not served here. The
// simulation is real: a damped wave on a height field laid out in the surface's aspect. render is
// a plain stand-in for the library's renderer: it clears the frame and draws no water.
package com.digitalparticle.realwater;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.Random;

public class Water {
	/** How much of a wave is left after each step */
	private static final float DAMPING = 0.98f;

	/** With auto ripples on, one step in this many lets a drop fall */
	private static final int AUTO_RIPPLE_STEPS = 10;

	private final Random random = new Random();
	private int cells, columns, rows;
	private float aspect = 1;
	private float[] current, previous;
	private boolean autoRipples;
	private int backgroundTexture, backgroundWidth, backgroundHeight, environmentTexture;

	public Water() {
		layOut();
	}

	/** Lays the height field out again, flat, with about this many cells */
	public synchronized void changeGridSize(int cells) {
		this.cells = cells;
		layOut();
	}

	/** Sets the simulation to a new surface of this size */
	public synchronized void init(int width, int height, boolean portrait) {
		aspect = (float) width / height;
		layOut();
	}

	private void layOut() {
		columns = Math.max(1, Math.round((float) Math.sqrt(cells * aspect)));
		rows = Math.max(1, cells / columns);
		current = new float[columns * rows];
		previous = new float[columns * rows];
	}

	public synchronized void resetSimulation() {
		Arrays.fill(current, 0);
		Arrays.fill(previous, 0);
	}

	public synchronized void setAutoRipples(boolean autoRipples) {
		this.autoRipples = autoRipples;
	}

	/** A drop at x, y, each from 0 to 1 across the surface */
	public synchronized void addRipple(float x, float y, long time) {
		if (!(x >= 0 && x <= 1 && y >= 0 && y <= 1)) {
			throw new IllegalArgumentException("Ripple outside the surface: " + x + ", " + y);
		}
		current[Math.round(y * (rows - 1)) * columns + Math.round(x * (columns - 1))] -= 1;
	}

	/** One damped wave step; the new heights take the place of the oldest */
	public synchronized void nextStep() {
		if (autoRipples && random.nextInt(AUTO_RIPPLE_STEPS) == 0) {
			addRipple(random.nextFloat(), random.nextFloat(), 0);
		}
		float[] next = previous;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int i = row * columns + column;
				float around = (column > 0 ? current[i - 1] : 0)
						+ (column < columns - 1 ? current[i + 1] : 0)
						+ (row > 0 ? current[i - columns] : 0)
						+ (row < rows - 1 ? current[i + columns] : 0);
				next[i] = (around / 2 - previous[i]) * DAMPING;
			}
		}
		previous = current;
		current = next;
	}

	public synchronized void initOpenGLResources(int backgroundTexture, int backgroundWidth,
			int backgroundHeight, int environmentTexture) {
		this.backgroundTexture = backgroundTexture;
		this.backgroundWidth = backgroundWidth;
		this.backgroundHeight = backgroundHeight;
		this.environmentTexture = environmentTexture;
	}

	public synchronized void render() {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
