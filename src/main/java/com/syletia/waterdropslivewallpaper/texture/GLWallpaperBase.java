/*
 * Supplies the EGL config choice and the OpenGL ES 2.0 context setup that a GL engine uses to
 * build and end its rendering state.
 */
package com.syletia.waterdropslivewallpaper.texture;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.service.wallpaper.WallpaperService;

/**
 * A wallpaper service drawn with OpenGL ES 2.0 through EGL14; its engines are
 * GLWallpaperSupport.GLEngine.
 */
public abstract class GLWallpaperBase extends WallpaperService {

	/** Picks an OpenGL ES 2.0 EGL config with the given channel, depth and stencil sizes */
	public static class ConfigChooser {
		private final int[] attributes;

		public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
			// Pairs of attribute and value, ended by EGL_NONE; EGL_RENDERABLE_TYPE limits matches
			// to configs that can draw ES 2.0.
			attributes = new int[] { EGL14.EGL_RED_SIZE, red, EGL14.EGL_GREEN_SIZE, green,
					EGL14.EGL_BLUE_SIZE, blue, EGL14.EGL_ALPHA_SIZE, alpha,
					EGL14.EGL_DEPTH_SIZE, depth, EGL14.EGL_STENCIL_SIZE, stencil,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		}

		public EGLConfig chooseConfig(EGLDisplay display) {
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// Asks for at most one matching config; a false return or zero matches throws with the
			// EGL error code.
			if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
					|| count[0] == 0) {
				throw new IllegalStateException("No EGL config: " + EGL14.eglGetError());
			}
			return configs[0];
		}
	}

	/** Makes and ends OpenGL ES 2.0 contexts */
	public static class ContextFactory {
		public EGLContext createContext(EGLDisplay display, EGLConfig config) {
			// Client version 2 makes an ES 2.0 context, and EGL_NO_CONTEXT means it shares objects
			// with no other context.
			int[] attributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attributes, 0);
		}

		public void destroyContext(EGLDisplay display, EGLContext context) {
			EGL14.eglDestroyContext(display, context);
		}
	}
}
