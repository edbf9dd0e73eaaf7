package com.syletia.waterdropslivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.digitalparticle.realwater.Water;
import com.syletia.waterdropslivewallpaper.texture.GLWallpaperBase;
import com.syletia.waterdropslivewallpaper.texture.GLWallpaperSupport;
import com.syletia.waterdropslivewallpaper.texture.TextureCache;

import java.io.File;

/**
 * Live wallpaper service. One Water simulation and one texture cache are shared by every engine it
 * creates; the newest engine is kept in engine.
 */
public class MyWallpaperService extends GLWallpaperBase {
	/** The shared preference name into which settings are stored */
	public static final String SHARED_PREFS_NAME = "real_water_settings";
	private TextureCache textureManager = null;

	/**
	 * This member is used to assure we load resources to texture manager only
	 * once
	 */
	private boolean texturesLoaded = false;

	private Water water = null;

	final static GLWallpaperBase.ConfigChooser defaultConfig = new GLWallpaperBase.ConfigChooser(5, 6, 5, 0, 16, 0);

	// Singleton pattern
	private static MyWallpaperService instance = null;

	/**
	 * The setters are created once per service and reused; an engine fills in their fields before
	 * queueing them on its renderer.
	 */
	public MyWallpaperService() {
		super();
		water = new Water();
		backgroundSetter = new BackgroundSetter();
		qualitySetter = new QualitySetter();
		rippleSetter = new RippleSetter();
		// Static reference to the last constructed service; currentConfiguration reads resources
		// through it.
		instance = this;
	}

	/**
	 * Waits with growing delays for the custom background file to appear and
	 * then passes it to the current engine
	 */
	class BackgroundRetryTask implements Runnable {
		private final MyWallpaperService service;
		private final String path;
		private volatile boolean cancelled = false;

		public BackgroundRetryTask(MyWallpaperService service, String path) {
			this.service = service;
			this.path = path;
		}

		@Override
		public final void run() {
			// Checks after waiting 2, 4, 8 and 16 seconds (30 in total), then gives up without
			// notice. An interrupted sleep skips the doubling for that round.
			for (int i = 0, delay = 2; i < 4; i++) {
				Log.d("Trial no: ", "" + i);
				try {
					Thread.sleep(1000 * delay);
					delay <<= 1;
				} catch (InterruptedException ex) {
				}
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					// The engine is read at the moment of the check, so the background goes to
					// whichever engine is current then. With no engine, the task ends without
					// further tries.
					WaterEngine e = service.getEngine();
					if (e != null) {

						Log.d("Sending change bg command to renderer with path: ",
								"" + path);
						e.setBackground(path);
					}
					return;
				}

			}
		}
	}

	/**
	 * Retrieve a (static) configuration for the application
	 * 
	 * @return The configuration of the resources, or {@code null} if
	 *         the instance is not set yet
	 */
	public static Configuration currentConfiguration() {
		// Null until the first service has been constructed.
		if (instance != null) {
			return instance.getResources().getConfiguration();
		}
		return null;
	}

	/**
	 * Add textures to the wallpaper service's texture manager. If the stored
	 * background is a custom file that does not exist yet, a task waiting for
	 * it is started.
	 */
	private void prepareTextures() {
		/* Initialize the textures manager with our resources */
		textureManager = new TextureCache(getApplicationContext());
		// These names are the ids used by the settings and by isBuiltInTexture; keep all three
		// lists in step.
		textureManager.addResource(R.drawable.pebbles, "pebbles");
		textureManager.addResource(R.drawable.leaves, "leaves");
		textureManager.addResource(R.drawable.env, "env");
		textureManager.addResource(R.drawable.tiles, "tiles");
		textureManager.addResource(R.drawable.shells, "shells");
		textureManager.addResource(R.drawable.starfish, "starfish");
		textureManager.addResource(R.drawable.coral_reef_1, "coral_reef_1");
		textureManager.addResource(R.drawable.anemone, "anemone");
		textureManager.addResource(R.drawable.shell_b, "shell_b");
		textureManager.addResource(R.drawable.flowers, "flowers");
		// Set before the settings check so later engines skip the whole setup.
		texturesLoaded = true;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		String bgTextureId = prefs.getString("settings_bg_image",
				"leaves");
		// A stored custom path that does not exist yet is polled on a background thread. An
		// existing one is loaded by the engine through resolveTexture.
		if (!isBuiltInTexture(bgTextureId)) {
			File file = new File(bgTextureId);
			if (!file.exists()) {
				new Thread(
						new BackgroundRetryTask(this,
								bgTextureId)).start();
			}
		}
	}

	/**
	 * Get the water engine object used by wallpaper
	 * 
	 * @return The water engine object or null if no such object is available
	 */
	public final WaterEngine getEngine() {
		return engine;
	}

	/** The water engine used by this wallpaper engine */
	private volatile WaterEngine engine = null;

	/**
	 * Check whether the input name corresponds to built-in texture
	 * 
	 * @param id
	 *            The name (identifier) of texture to be checked
	 * @return true if the input name/identifier occurs in the list of
	 *         built-in texture names, false otherwise
	 */
	private static boolean isBuiltInTexture(String id) {
		// This is a substring test, so any piece of the list, such as "env" or "leaves,env",
		// counts as built-in.
		return "pebbles,leaves,env,tiles,shells,starfish,coral_reef_1,anemone,shell_b,flowers"
				.indexOf(id) != -1;
	}

	/**
	 * One engine per onCreateEngine call. It reads the settings, builds the renderer and forwards
	 * later setting changes to it as render tasks.
	 */
	class WaterEngine extends GLWallpaperSupport.GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private int screenWidth, screenHeight;

		private WallpaperRenderer renderer;

		private SharedPreferences prefs;

		public WaterEngine(Water water, TextureCache textureManager) {
			super(MyWallpaperService.this);
			WindowManager wm = (WindowManager) MyWallpaperService.this
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Captured once at construction and not updated on rotation; resolveTexture swaps the
			// two by orientation.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			prefs = MyWallpaperService.this.getSharedPreferences(
					SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			// Defaults are filled before the reads below, so on first run they return the XML
			// defaults.
			PreferenceManager.setDefaultValues(
					MyWallpaperService.this.getApplicationContext(),
					SHARED_PREFS_NAME, Context.MODE_PRIVATE, R.xml.prefs, false);

			/*
			 * Listen for changes of the settings
			 */
			prefs.registerOnSharedPreferenceChangeListener(this);

			/* Obtain the background picture specifications */
			String src = resolveTexture(prefs.getString("settings_bg_image",
					"leaves"));

			Log.d("Initial bg texture id: ", "" + src);

			/* Retrieve the quality setting */
			int quality = prefs.getInt("settings_quality", 0);

			this.setContextFactory(new GLWallpaperBase.ContextFactory());

			/* Specify default configuration for egl surface */
			this.setConfigChooser(MyWallpaperService.defaultConfig);

			/* Create the renderer for the wallpaper engine */
			renderer = new WallpaperRenderer(water, textureManager, src,
					quality, this);

			/* Retrieve the auto ripples settings */
			boolean autoRipples = prefs.getBoolean("settings_auto_ripples",
					false);
			renderer.setAutoRipples(autoRipples);

			/* Set the wallpaper service to use the renderer */
			this.setRenderer(renderer);

			this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		}

		private String resolveTexture(String src) {
			/* Retrieve metadata about the background */
			String bgTextureId = "leaves";
			// Null or empty falls back to "leaves".
			if (src != null && src.length() != 0) {
				bgTextureId = src;
				/*
				 * In case the background is not built-in it means that it is
				 * custom => we add it to texture manager with an ID
				 */
				if (!isBuiltInTexture(bgTextureId)) {
					Log.d("Adding custom bg: " + src + " screen w: ",
							screenWidth + " screen h: " + screenHeight);

					/*
					 * Find the current orientation; width and height are
					 * swapped when not in portrait
					 */
					boolean portrait = true;
					Configuration config = currentConfiguration();
					// A missing configuration counts as portrait.
					if ((config != null ? config.orientation
							: Configuration.ORIENTATION_PORTRAIT) != Configuration.ORIENTATION_PORTRAIT) {
						portrait = false;
					}
					// For example, with a captured size of 1080x1920, landscape gives width 1920
					// and height 1080.
					int width = portrait ? screenWidth : screenHeight;
					int height = portrait ? screenHeight : screenWidth;

					/*
					 * Add the path to texture manager
					 */
					textureManager.addPath("__custom_image", bgTextureId, width,
							height);

					bgTextureId = "__custom_image";
				}
			}
			return bgTextureId;
		}

		/**
		 * Called from the settings listener and from the retry thread. The texture load itself
		 * happens on the GL thread, through the renderer's task queue in onDrawFrame.
		 */
		public final void setBackground(String bgTextureId) {
			/* Resolve to proper value */
			bgTextureId = resolveTexture(bgTextureId);
			/*
			 * Prepare the background task so we can push it to renderer
			 */
			backgroundSetter.bgPath = bgTextureId;
			renderer.addTask(backgroundSetter);
		}

		/**
		 * Unregistering first stops further setting changes from queueing tasks on the renderer
		 * being dropped.
		 */
		@Override
		public final void onDestroy() {
			/* Clear the listener we used for preferences */
			prefs.unregisterOnSharedPreferenceChangeListener(this);

			// First shut down the renderer
			// If renderer is available, use it!
			if (renderer != null) {
				renderer.reset();
			}
			renderer = null;
			// A closed engine no longer takes the retry task's background.
			if (engine == this) {
				engine = null;
			}

			// pass on to whom it concerns
			super.onDestroy();
		}

		@Override
		public final void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			Log.d("Changed value for key: ", key);

			/* Check first for background changes */
			if (key.equals("settings_bg_image")) {
				setBackground(prefs.getString(key, null));
			} else if (key.equals("settings_quality")) {
				// The default 0 is out of range, and the renderer maps it to the middle level.
				qualitySetter.quality = prefs.getInt("settings_quality", 0);
				renderer.addTask(qualitySetter);
			} else if (key.equals("settings_auto_ripples")) {
				rippleSetter.autoRipples = prefs.getBoolean(
						"settings_auto_ripples", false);
				renderer.addTask(rippleSetter);
			}
		}
	}

	/** A task used to change background of the water wallpaper */
	private BackgroundSetter backgroundSetter;

	/** A task used to change quality of the water simulation */
	private QualitySetter qualitySetter;

	/** A task used to change the auto ripples mode */
	private RippleSetter rippleSetter;

	class QualitySetter implements WallpaperRenderer.RenderTask {

		int quality;

		@Override
		public final void apply(WallpaperRenderer target) {
			target.setQuality(quality);
		}
	}

	class BackgroundSetter implements WallpaperRenderer.RenderTask {
		/** The identifier/path to background for the water effect */
		String bgPath;

		@Override
		public final void apply(WallpaperRenderer target) {
			target.setBackground(bgPath);
		}
	}

	class RippleSetter implements WallpaperRenderer.RenderTask {
		boolean autoRipples = false;

		@Override
		public final void apply(WallpaperRenderer target) {
			target.setAutoRipples(autoRipples);
		}
	}

	/**
	 * Each call replaces engine, so getEngine returns the most recently created one until it is
	 * destroyed.
	 */
	@Override
	public WallpaperService.Engine onCreateEngine() {
		/*
		 * Make sure textures are added only once
		 */
		if (!texturesLoaded) {
			prepareTextures();
		}
		engine = new WaterEngine(water, textureManager);
		return engine;
	}

}
