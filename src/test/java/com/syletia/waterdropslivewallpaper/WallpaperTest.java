/*
 * Runs the real wallpaper service and engine on the host and checks, through reflection on private
 * fields, that the water model, textures, frame rates and threads follow settings, touches and
 * lifecycle callbacks. Each test calls start to do what the wallpaper system does, then polls with
 * await, since the GL and simulation threads work asynchronously. destroy ends the engine
 * afterwards unless a test has already done so and set engine to null. Settings are committed to
 * the wallpaper's preferences file, and the main looper is run so the service reacts to them.
 */
package com.syletia.waterdropslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.digitalparticle.realwater.Water;
import com.syletia.waterdropslivewallpaper.texture.FrameRateLimiter;
import com.syletia.waterdropslivewallpaper.texture.TextureCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wallpaper run as the wallpaper system runs it, and the rules it rests on */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MyWallpaperService service;
	private WallpaperService.Engine engine;
	private Water water;

	/** The service, its engine, a 480x800 surface, shown: what the wallpaper system does */
	private void start() throws Exception {
		service = Robolectric.setupService(MyWallpaperService.class);
		engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		water = (Water) field(service, "water");
		// Waiting for the simulation thread shows the engine is running before a test goes on.
		await(() -> simulationThreads() == 1);
	}

	@After
	public void destroy() {
		if (engine != null) {
			// Ends the GL and simulation threads, so none carry into the next test.
			engine.onDestroy();
		}
	}

	static Object field(Object object, String name) throws Exception {
		// Walks up the class chain, because getDeclaredField sees only the fields a class declares
		// itself.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 10 seconds, then fails.
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	private static long threads(Predicate<Thread> which) {
		// Counts matching live threads across the whole JVM, so threads from an earlier test that
		// haven't ended yet are counted too.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && which.test(t))
				.count();
	}

	private static long simulationThreads() {
		return threads(t -> t instanceof SimulationThread);
	}

	private static long glThreads() {
		// Matches the name that the GL engine gives its thread.
		return threads(t -> t.getName().equals("GLThread"));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				MyWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void change(SharedPreferences.Editor edit) {
		edit.commit();
		// Running the main looper lets preference change listeners called on it react before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int waterInt(String name) throws Exception {
		return (Integer) field(water, name);
	}

	private static long frameNanos(Object owner) throws Exception {
		// The limiter's frame time, read from an engine or from a simulation thread that holds one
		// in frameLimiter.
		return (Long) field(field(owner, "frameLimiter"), "frameNanos");
	}

	/** Sum of |height| and its centre, in cells */
	private float[] ripples() throws Exception {
		// current is a row-major grid of heights, columns cells wide.
		float[] heights = (float[]) field(water, "current");
		int columns = waterInt("columns");
		float sum = 0, x = 0, y = 0;
		for (int i = 0; i < heights.length; i++) {
			float h = Math.abs(heights[i]);
			sum += h;
			x += h * (i % columns);
			y += h * (i / columns);
		}
		// Weights each cell's column and row by its height: a single nonzero cell 33 with 31
		// columns gives the centre (2, 1). With no ripple, sum is 0 and the centre is NaN.
		return new float[] { sum, x / sum, y / sum };
	}

	private File image(File file, int width, int height) throws Exception {
		// A black image of the given size, written as PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void wallpaperLoadsTexturesAndRunsAtTheSurfaceSize() throws Exception {
		start();
		// Texture handles stay 0 until loaded, so the test waits for them.
		await(() -> waterInt("backgroundTexture") != 0 && waterInt("environmentTexture") != 0);
		// quality 2 by default: 40*40 cells laid out in 480:800
		assertEquals(31, waterInt("columns"));
		assertEquals(51, waterInt("rows"));
		// 1e9/32 ns is the asserted frame time for quality 2, on both the engine and the
		// simulation thread.
		assertEquals(1000000000L / 32, frameNanos(engine));
		Thread simulation = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof SimulationThread).findFirst().get();
		assertEquals(1000000000L / 32, frameNanos(simulation));
		// Exactly one GLThread shows that no extra render thread was started.
		assertEquals(1, glThreads());
	}

	@Test
	public void touchAddsARippleWhereItLands() throws Exception {
		start();
		// The touch lands at a quarter of the width and height of the 480x800 surface.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 200, 0));
		float[] ripples = ripples();
		assertTrue(ripples[0] > 0);
		// the renderer mirrors the touch: 1 - 120/480 and 1 - 200/800 of the grid
		assertEquals(0.75f * 30, ripples[1], 2);
		assertEquals(0.75f * 50, ripples[2], 2);
	}

	@Test
	public void changedSettingsReachTheRunningWallpaper() throws Exception {
		start();
		TextureCache textures = (TextureCache) field(service, "textureManager");
		// Quality, auto ripples and background change in one commit, and all three are expected on
		// the running model.
		change(prefs().edit().putInt("settings_quality", 1)
				.putBoolean("settings_auto_ripples", true).putString("settings_bg_image", "tiles"));
		await(() -> waterInt("cells") == 36 * 36 && (Boolean) field(water, "autoRipples")
				&& waterInt("backgroundTexture") == (Integer) field(textures.getEntry("tiles"), "glHandle"));
		// Quality 1 is expected to lower the frame time to 1e9/28 ns.
		assertEquals(1000000000L / 28, frameNanos(engine));
	}

	@Test
	public void customBackgroundIsCroppedToTheScreen() throws Exception {
		start();
		File file = image(folder.newFile("sea.png"), 1000, 1000);
		change(prefs().edit().putString("settings_bg_image", file.getPath()));
		// the 320x470 screen: sampled to 500x500, cropped to 340x500
		await(() -> waterInt("backgroundWidth") == 340 && waterInt("backgroundHeight") == 500);
	}

	@Test
	public void customBackgroundThatAppearsLaterIsApplied() throws Exception {
		File file = new File(folder.getRoot(), "later.png");
		// The path is set before the file exists, so the first load can't find it.
		change(prefs().edit().putString("settings_bg_image", file.getPath()));
		start();
		await(() -> waterInt("backgroundTexture") != 0); // leaves meanwhile
		assertEquals(8, waterInt("backgroundWidth")); // the leaves placeholder
		// Writing the file later must be picked up by the running engine without another settings
		// change.
		image(file, 1000, 1000);
		await(() -> waterInt("backgroundWidth") == 340);
	}

	@Test
	public void customFileAppearingAfterThePreviewClosedIsLeftForTheNextEngine() throws Exception {
		// An exception on another thread does not fail a JUnit test, so uncaught exceptions are
		// captured here and checked.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crash[0] = ex);
		try {
			File file = new File(folder.getRoot(), "later.png");
			change(prefs().edit().putString("settings_bg_image", file.getPath()));
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			start();
			// Finds the thread that start created by a BackgroundRetryTask frame on its stack.
			Thread retry = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> !before.contains(t) && Arrays.stream(t.getStackTrace())
							.anyMatch(f -> f.getClassName().endsWith("BackgroundRetryTask")))
					.findFirst().get();
			engine.onDestroy();
			engine = null;
			// The file appears only after the engine is gone; the retry must then end without
			// throwing.
			image(file, 100, 100);
			retry.join(10000);
			assertNull(crash[0]);
		} finally {
			// Restores the JVM-wide handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void autoRipplesLetDropsFall() throws Exception {
		// Set before start, so the engine reads it when it is created.
		change(prefs().edit().putBoolean("settings_auto_ripples", true));
		start();
		// There is no touch here: any height comes from drops the model adds by itself.
		await(() -> ripples()[0] > 0);
	}

	@Test
	public void hiddenStopsShownRestartsDestroyedEndsEveryThread() throws Exception {
		start();
		engine.onVisibilityChanged(false);
		// Hiding must stop the simulation thread by the time onVisibilityChanged returns, with no
		// await.
		assertEquals(0, simulationThreads());
		engine.onVisibilityChanged(true);
		await(() -> simulationThreads() == 1);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		assertTrue(ripples()[0] > 0);
		engine.onDestroy();
		engine = null;
		assertEquals(0, simulationThreads());
		// onDestroy must return only after both threads are gone.
		assertEquals(0, glThreads());
	}

	@Test
	public void qualityLevelsAndTheirFallback() throws Exception {
		water = new Water();
		// Built directly, with no engine or threads, starting at quality 1.
		WallpaperRenderer renderer = new WallpaperRenderer(water,
				new TextureCache(RuntimeEnvironment.getApplication()), "leaves", 1, null);
		assertEquals(36 * 36, waterInt("cells"));
		renderer.setQuality(3);
		assertEquals(46 * 46, waterInt("cells"));
		renderer.setQuality(0);
		// 0 and 4 are out of range and fall back to 40*40, the quality 2 grid.
		assertEquals(40 * 40, waterInt("cells"));
		renderer.setQuality(4);
		assertEquals(40 * 40, waterInt("cells"));
	}

	private static int[] requestedSize(TextureCache textures) throws Exception {
		// The fixed key under which a custom background path is cached.
		Object entry = textures.getEntry("__custom_image");
		return new int[] { (Integer) field(entry, "requestedWidth"),
				(Integer) field(entry, "requestedHeight") };
	}

	@Test
	public void customPathsAreRequestedAtTheScreenSizeOfTheOrientation() throws Exception {
		service = Robolectric.setupService(MyWallpaperService.class);
		engine = service.onCreateEngine();
		MyWallpaperService.WaterEngine waterEngine = (MyWallpaperService.WaterEngine) engine;
		TextureCache textures = (TextureCache) field(service, "textureManager");
		waterEngine.setBackground("shells");
		// A built-in name such as shells adds no custom entry.
		assertNull(textures.getEntry("__custom_image"));
		waterEngine.setBackground("/sdcard/a.png");
		// Requested at the host's 320x470 portrait screen.
		assertEquals(320, requestedSize(textures)[0]);
		assertEquals(470, requestedSize(textures)[1]);
		// Switching to landscape swaps the requested sides.
		RuntimeEnvironment.setQualifiers("+land");
		waterEngine.setBackground("/sdcard/b.png");
		assertEquals(470, requestedSize(textures)[0]);
		assertEquals(320, requestedSize(textures)[1]);
	}

	@Test
	public void customImagesAreSampledWithinBudgetAndCroppedCentred() throws Exception {
		TextureCache textures = new TextureCache(RuntimeEnvironment.getApplication());
		textures.addPath("a", image(folder.newFile("a.png"), 1000, 1000).getPath(), 480, 800);
		TextureCache.TextureEntry entry = textures.getEntry("a");
		assertNotEquals(0, entry.load());
		assertEquals(300, entry.getWidth());
		// Decoding at half size gives 500x500; cropping to 480:800 keeps 500*480/800 = 300 wide at
		// full height, cut from x = (500-300)/2 = 100.
		assertEquals(500, entry.getHeight());
		// the host's bitmaps tell how they were made: decoded at half size, cut from (100, 0)
		Bitmap bitmap = (Bitmap) field(field(entry, "source"), "bitmap");
		assertEquals("Bitmap with options inSampleSize=2 at (100,0) with width 300 and height 500",
				shadowOf(bitmap).getDescription());
		// the same path again: the replaced entry lets go of its bitmap
		textures.addPath("a", entry.getPath(), 480, 800);
		// Adding under the same key again recycles the old entry's bitmap.
		assertTrue(bitmap.isRecycled());

		// a large screen: the budget is capped at 1024*768*4 bytes
		textures.addPath("b", image(folder.newFile("b.png"), 2048, 1536).getPath(), 1600, 1200);
		entry = textures.getEntry("b");
		entry.load();
		assertEquals(1024, entry.getWidth());
		assertEquals(768, entry.getHeight());
	}

	@Test
	public void frameRateLimiterKeepsALoopAtItsRate() {
		FrameRateLimiter limiter = new FrameRateLimiter(20);
		// A first call sets the reference time, so the loop below measures five whole frames.
		limiter.throttle();
		long start = System.nanoTime();
		for (int i = 0; i < 5; i++) {
			limiter.throttle();
		}
		// Five frames at 20 fps take 250 ms; the 1 ms slack covers the first frame starting
		// slightly before start.
		assertTrue(System.nanoTime() - start >= 5 * 50000000L - 1000000L);
	}
}
