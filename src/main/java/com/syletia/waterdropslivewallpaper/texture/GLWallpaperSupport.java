/*
 * Runs a renderer on a thread of its own that draws into a wallpaper surface through EGL.
 * Callbacks from the wallpaper system change shared state under the engine's monitor and call
 * changed, which sets dirty and wakes the GL thread. The GL thread waits until the wallpaper is
 * shown and either continuous or dirty, then draws outside the lock. The GL thread owns the EGL
 * display, context and surface: onSurfaceDestroyed blocks until it has released them, and
 * onDestroy joins it. The context factory and config chooser must be set before the first shown
 * surface, since the GL thread uses them then.
 */
package com.syletia.waterdropslivewallpaper.texture;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer interface of a GL wallpaper and the engine that runs it on a GL thread of its own.
 */
public final class GLWallpaperSupport {
	private GLWallpaperSupport() {
	}

	public interface GLRenderer {
		public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

		public void onSurfaceChanged(GL10 gl, int width, int height);

		public void onDrawFrame(GL10 gl);

		public void onTouchEvent(MotionEvent event);

		public void pause();

		public void resume();
	}

	/**
	 * Draws with its renderer on its own thread, through EGL14, while the engine is shown and has a
	 * surface with a size. EGL14 has no GL10 or khronos config objects, so the renderer gets null
	 * for both. Hiding pauses the renderer and lets go of the EGL surface and context; showing
	 * resumes it and sets them up again, so onSurfaceCreated and onSurfaceChanged come again.
	 */
	public static class GLEngine extends WallpaperService.Engine {
		public static final int RENDERMODE_CONTINUOUSLY = 1;

		private GLWallpaperBase.ContextFactory contextFactory;
		private GLWallpaperBase.ConfigChooser configChooser;
		private GLRenderer renderer;
		private Thread glThread;
		/**
		 * Caps drawing at 30 frames a second until setFrameRate changes it.
		 */
		private final FrameRateLimiter frameLimiter = new FrameRateLimiter(30);

		/* Guarded by this engine */
		private SurfaceHolder surface;
		private int width, height;
		/**
		 * restart asks the GL thread to rebuild EGL after a hide, done ends the thread, and dirty
		 * marks a change not yet drawn.
		 */
		private boolean visible, restart, done, dirty, continuous = true;

		/* Used by the GL thread; released under this engine's lock */
		private EGLDisplay display;
		private EGLContext context;
		/**
		 * Volatile because the GL thread reads it without the lock while onSurfaceDestroyed waits
		 * on it.
		 */
		private volatile EGLSurface eglSurface;

		public GLEngine(WallpaperService service) {
			service.super();
		}

		public void setContextFactory(GLWallpaperBase.ContextFactory factory) {
			contextFactory = factory;
		}

		public void setConfigChooser(GLWallpaperBase.ConfigChooser chooser) {
			configChooser = chooser;
		}

		/** Starts the GL thread, which waits for a shown surface */
		public void setRenderer(GLRenderer renderer) {
			this.renderer = renderer;
			glThread = new Thread(this::renderLoop, "GLThread");
			glThread.start();
		}

		/** RENDERMODE_CONTINUOUSLY draws frame after frame; any other mode draws on changes only */
		public synchronized void setRenderMode(int mode) {
			// Synchronized because changed notifies waiters, which needs the monitor.
			continuous = mode == RENDERMODE_CONTINUOUSLY;
			changed();
		}

		public void setFrameRate(int fps) {
			frameLimiter.setFrameRate(fps);
		}

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Forwarded on the caller's thread, not on the GL thread.
			renderer.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Outside the lock, so the renderer's pause and resume run on the caller's thread
				// before the GL thread sees the new visibility.
				renderer.resume();
			} else {
				renderer.pause();
			}
			synchronized (this) {
				this.visible = visible;
				// A hide sets restart even if a show follows before the GL thread wakes, so EGL is
				// still rebuilt and the renderer gets onSurfaceCreated again.
				restart |= !visible;
				changed();
			}
		}

		@Override
		public synchronized void onSurfaceCreated(SurfaceHolder holder) {
			surface = holder;
			changed();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			surface = holder;
			this.width = width;
			this.height = height;
			changed();
		}

		/** Returns once the GL thread has let go of the surface */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			synchronized (this) {
				surface = null;
				changed();
				try {
					// isAlive stops this from waiting on a GL thread that has ended; the loop's
					// notifyAll before each wait, and in its finally, wakes this wait.
					while (eglSurface != null && glThread.isAlive()) {
						wait();
					}
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			super.onSurfaceDestroyed(holder);
		}

		/** Ends the GL thread and waits for it */
		@Override
		public void onDestroy() {
			synchronized (this) {
				done = true;
				changed();
			}
			try {
				// done makes the loop return, and its finally releases EGL before join returns.
				glThread.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			super.onDestroy();
		}

		private void changed() {
			// Callers must hold the engine's lock, or notifyAll throws
			// IllegalMonitorStateException.
			dirty = true;
			notifyAll();
		}

		private void renderLoop() {
			int drawnWidth = 0, drawnHeight = 0;
			try {
				while (true) {
					SurfaceHolder holder;
					int w, h;
					synchronized (this) {
						// Checked before the wait, so a hide followed quickly by a show still
						// releases EGL.
						if (restart) {
							restart = false;
							releaseEgl();
						}
						while (!done) {
							// A zero width or height, as before the first onSurfaceChanged, counts
							// as not shown.
							boolean shown = visible && surface != null && width > 0 && height > 0;
							if (shown && (continuous || dirty)) {
								break;
							}
							if (!shown) {
								releaseEgl();
							}
							// Wakes onSurfaceDestroyed, which waits for eglSurface to become null.
							notifyAll();
							wait();
						}
						if (done) {
							return;
						}
						dirty = false;
						// Copies taken under the lock, so drawing can run without holding it.
						holder = surface;
						w = width;
						h = height;
					}
					if (eglSurface == null) {
						createEgl(holder);
						renderer.onSurfaceCreated(null, null);
						// Forces onSurfaceChanged after every new context: for a 480x800 surface,
						// 480 != 0 is true.
						drawnWidth = 0;
					}
					if (w != drawnWidth || h != drawnHeight) {
						drawnWidth = w;
						drawnHeight = h;
						renderer.onSurfaceChanged(null, w, h);
					}
					renderer.onDrawFrame(null);
					// Swap and throttle run unlocked, so callbacks are not blocked by a frame or
					// by its sleep.
					EGL14.eglSwapBuffers(display, eglSurface);
					frameLimiter.throttle();
				}
			} catch (InterruptedException ex) {
				// ends the thread
			} finally {
				synchronized (this) {
					// Runs on any exit, including a renderer exception, so a waiting
					// onSurfaceDestroyed is released.
					releaseEgl();
					notifyAll();
				}
			}
		}

		private void createEgl(SurfaceHolder holder) {
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// Writes the EGL major version to version[0] and the minor version to version[1].
			EGL14.eglInitialize(display, version, 0, version, 1);
			EGLConfig config = configChooser.chooseConfig(display);
			context = contextFactory.createContext(display, config);
			eglSurface = EGL14.eglCreateWindowSurface(display, config, holder,
					new int[] { EGL14.EGL_NONE }, 0);
			// Binds the context to this thread; every later GL call in the loop needs it current.
			EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
		}

		private void releaseEgl() {
			if (eglSurface != null) {
				// Unbinds first, so the surface and context are not current when they are deleted.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
						EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(display, eglSurface);
				contextFactory.destroyContext(display, context);
				EGL14.eglTerminate(display);
				// Cleared last, so waiters see null only once everything is released.
				eglSurface = null;
			}
		}
	}
}
