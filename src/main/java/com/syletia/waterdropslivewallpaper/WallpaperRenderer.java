package com.syletia.waterdropslivewallpaper;

import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;

import com.digitalparticle.realwater.Water;
import com.syletia.waterdropslivewallpaper.texture.GLWallpaperSupport;
import com.syletia.waterdropslivewallpaper.texture.TextureCache;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A thread-safe class that takes care of rendering the water using OpenGL ES
 * 
 */
public final class WallpaperRenderer implements GLWallpaperSupport.GLRenderer {
	public interface RenderTask {
		public void apply(WallpaperRenderer target);
	}

	/** The table storing down pre-computed quality levels for water effect */
	private static final QualityLevel[] QUALITY_LEVELS = {
			new QualityLevel(36 * 36, 28), new QualityLevel(40 * 40, 32),
			new QualityLevel(46 * 46, 36), };

	/** True when the surface was created once before */
	private boolean initialized = false;

	/** The height of the surface */
	private int height;

	/** Reference to object responsible for keeping texture objects */
	private TextureCache textureManager;

	/** Reference to underlying Water simulation object */
	private Water water;

	/** The current quality level */
	private QualityLevel quality = QUALITY_LEVELS[2];

	/** Pending tasks to handle when renderer is active */
	private Queue<RenderTask> pendingTasks = new ConcurrentLinkedQueue<WallpaperRenderer.RenderTask>();

	/** The engine this renderer draws for */
	private GLWallpaperSupport.GLEngine engine;

	/**
	 * Stop the simulation thread running the water
	 */
	private void stopSimulationThread() {
		// join blocks the caller until the loop sees the stop flag. If interrupted, this is logged
		// and the reference is still cleared.
		if (simulationThread != null) {
			simulationThread.requestStop();
			try {
				simulationThread.join();
			} catch (InterruptedException ex) {

				Log.e("MyRenderer", "stopSimulation exception: "
						+ ex.getMessage());
			}
			simulationThread = null;
		}
	}

	/**
	 * Apply the render and update rates of simulation and renderer
	 * 
	 * @param renderFps
	 *            The FPS (frames per second) to render to
	 * @param simulationFps
	 *            The FPS (frames per second) to simulate at
	 */
	private void applyFps(int renderFps, int simulationFps) {
		Log.d("Setting render fps to: ", "" + renderFps);
		// Rates are applied only while a simulation thread exists; onSurfaceChanged applies them
		// again after starting one.
		if (simulationThread != null) {
			engine.setFrameRate(renderFps);
			simulationThread.setFrameRate(simulationFps);
		}
	}

	/**
	 * Constructor used by Water Renderer
	 * 
	 * @param water
	 *            Reference to underlying Water simulation object
	 * @param textureManager
	 *            Reference to object responsible for keeping texture objects
	 * @param bgPath
	 *            The identifier of the texture to use as background
	 * @param quality
	 *            An integer between 1 and 3 (included) and specifying the
	 *            quality level to be used
	 * @param engine
	 *            The engine this renderer draws for
	 */
	public WallpaperRenderer(Water water, TextureCache textureManager,
			String bgPath, int quality, GLWallpaperSupport.GLEngine engine) {
		this.textureManager = textureManager;
		this.water = water;
		this.bgPath = bgPath;
		// setQuality reaches applyFps before engine is set; this works only because
		// simulationThread is still null here.
		setQuality(quality);
		this.engine = engine;
	}

	private int width;

	public final synchronized void setQuality(int quality) {
		Log.d("Changing quality to: ", "" + quality);

		int levelsCount = QUALITY_LEVELS.length;
		if ((quality <= 0) || (quality > levelsCount)) {
			// An out-of-range value picks the middle level: 3/2 + 3%2 = 2, so a stored 0 gives
			// 40*40 cells at 32 fps.
			quality = levelsCount / 2 + levelsCount % 2;
		}
		this.quality = QUALITY_LEVELS[quality - 1];

		applyFps(this.quality.renderFps, this.quality.simulationFps);
		/* Change the number of cells */
		water.changeGridSize(this.quality.gridSize);
	}

	@Override
	public final void onTouchEvent(MotionEvent event) {
		if (!running) {
			return;
		}

		/* Ensure we have the water object */
		if (water == null) {
			return;
		}

		try {
			/* Render the ripples */
			water.addRipple(1.0f - event.getX() / width, 1.0f - event.getY()
					/ height, event.getEventTime());
		} catch (IllegalArgumentException ex) {
			Log.d("error", "error");
		}
	}

	/** Tells whether the current surface is running or not */
	private volatile boolean running = true;

	@Override
	public final synchronized void pause() {
		running = false;
		/* Stop the simulation thread */
		stopSimulationThread();
	}

	public final void addTask(RenderTask rt) {
		// Tasks are the shared setter objects, so one already waiting is not queued twice and
		// applies its latest field values.
		if (!pendingTasks.contains(rt)) {
			pendingTasks.add(rt);
		}
	}

	/** Path of the background picture used for water effect */
	private String bgPath;

	/**
	 * Change the background picture for the water effect
	 * 
	 * @param bgPath
	 *            The identifier of the texture corresponding to the new
	 *            background to be used
	 */
	public final synchronized void setBackground(String bgPath) {
		Log.d("Changing bg  ", "" + bgPath);
		// While paused, the change is dropped and bgPath keeps its old value.
		if (!running) {
			return;
		}

		if (bgPath != null) {
			/* Setup the new background texture */
			this.bgPath = bgPath;

			/* Re-load the new background texture */
			textureManager.releaseAll();
			TextureCache.TextureEntry bg = currentBackgroundTexture();

			/* Re-initialize the openGL resources */
			water.initOpenGLResources(bg.load(), bg.getWidth(),
					bg.getHeight(), textureManager.getTextureHandle("env"));
		}
	}

	public final synchronized void setAutoRipples(boolean autoRipples) {
		Log.d("Setting a ", "" + autoRipples);
		water.setAutoRipples(autoRipples);
	}

	private TextureCache.TextureEntry currentBackgroundTexture() {
		// A handle of 0 falls back to the "leaves" texture.
		if (textureManager.getTextureHandle(bgPath) == 0)
			return textureManager.getEntry("leaves");
		else
			return textureManager.getEntry(bgPath);
	}

	/**
	 * Reset wallpaper
	 */
	public final synchronized void reset() {
		// running is cleared first so touches stop before the thread is joined.
		running = false;
		stopSimulationThread();
		water.resetSimulation();
	}

	/*
	 * Renderer's interface
	 */
	@Override
	public final synchronized void resume() {
		/* Mark starting of the render process */
		running = true;
	}

	@Override
	public final synchronized void onDrawFrame(GL10 gl) {
		if (!running) {
			return;
		}
		/* Take care of pending tasks if there are any */
		while (!pendingTasks.isEmpty()) {
			RenderTask task = pendingTasks.poll();
			task.apply(this);
		}

		/* Draw the Water effect */
		water.render();
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		synchronized (this) {
			// While paused, a size change is ignored and no simulation thread is started.
			if (!running) {
				return;
			}
			/* Stop existing threads */
			stopSimulationThread();

			/*
			 * Find the current orientation
			 */
			boolean portrait = true;
			Configuration config = MyWallpaperService
					.currentConfiguration();
			if ((config != null ? config.orientation
					: Configuration.ORIENTATION_PORTRAIT) != Configuration.ORIENTATION_PORTRAIT) {
				portrait = false;
			}
			// Kept for normalising touch coordinates.
			this.width = width;
			this.height = height;
			/* Reset the Water with the new screen size */
			water.init(width, height, portrait);
			/* Start the simulation thread */

			if (simulationThread != null) {
				stopSimulationThread();
			}
			if (simulationThread == null) {
				simulationThread = new SimulationThread(water);
				simulationThread.start();
			}
			// Applied after the thread starts, so the simulation rate takes effect.
			applyFps(this.quality.renderFps, this.quality.simulationFps);
		}
	}

	@Override
	public final synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/* Mark the surface as running */
		running = true;
		/* Initialize resources needed for the Water effect */
		/* Load the new background texture */
		textureManager.releaseAll();
		TextureCache.TextureEntry bg = currentBackgroundTexture();

		/* Initialize GL resources */
		water.initOpenGLResources(bg.load(), bg.getWidth(),
				bg.getHeight(), textureManager.getTextureHandle("env"));

		/*
		 * If already initialized, the simulation is reset
		 */
		if (initialized) {
			water.resetSimulation();
		} else {
			initialized = true;
		}
	}

	/** The active simulation thread */
	private SimulationThread simulationThread = null;
}
