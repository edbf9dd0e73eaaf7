/*
 * Drives the app once from start to end on the host. It launches MainActivity from the launcher
 * intent and prints the vendor line, each row's label and the license button. It then creates the
 * wallpaper service's engine and passes it the callbacks the wallpaper system would send, in the
 * same order.
 */
package com.syletia.waterdropslivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, left out of the test run: in its host, Robolectric, it opens the home screen as the
 * launcher does and runs the live wallpaper as the wallpaper system does, for about a second.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Sends Android log output to the console so the run can be followed.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		System.out.println(((TextView) home.findViewById(R.id.vendor_textview)).getText());
		for (int row : new int[] { R.id.set_wallpaper, R.id.setting, R.id.rate, R.id.more }) {
			ViewGroup view = home.findViewById(row);
			// Each row is a ViewGroup whose first child is its label TextView.
			System.out.println(((TextView) view.getChildAt(0)).getText());
		}
		System.out.println(((TextView) home.findViewById(R.id.license_button)).getText());

		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		// Create, size, then show: the GL thread draws only once the surface is shown and has a
		// size.
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// Gives the render and simulation threads time to run before and after the touch.
		Thread.sleep(500);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		Thread.sleep(500);
		engine.onVisibilityChanged(false);
		// onDestroy ends and joins the GL thread, so no thread outlives the run.
		engine.onDestroy();
		System.out.println("Wallpaper ran and was destroyed");
	}
}
