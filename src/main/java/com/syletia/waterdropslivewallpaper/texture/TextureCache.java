/*
 * Keeps OpenGL ES 2 textures by string key and creates each one lazily the first time its handle
 * is asked for. An entry draws its pixels either from a raw resource, which is read as ETC1 data
 * because etc1 starts true and nothing changes it, or from an image file. A file image is decoded
 * with subsampling and then center-cropped to the requested aspect ratio. A TextureSource holds
 * the pixels between decode and upload, and TextureEntry.load generates the GL name, sets its
 * parameters, fills the source when needed and uploads it. Calls that reach GL need a current GL
 * context on the calling thread, and releaseAll frees GL names while keeping entries so they can
 * reload.
 */
package com.syletia.waterdropslivewallpaper.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class TextureCache {
	/**
	 * Wraps a decoded Bitmap, and release recycles it, so the bitmap must not be drawn from
	 * elsewhere after that.
	 */
	class BitmapSource implements TextureSource {
		private Bitmap bitmap;
		BitmapSource( Bitmap bmp ) {
			bitmap = bmp;
		}
		BitmapSource(  ) {
			bitmap = null;
		}
		
		
		@Override
		public final void release() {
			if( bitmap != null ) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		public final void load(InputStream in) {
			bitmap = BitmapFactory.decodeStream(in, null, null);
		}

		@Override
		public final boolean upload(int target, int level, int border) {
			boolean bRet = false;
			if (bitmap != null) {
				boolean alpha = false;
				Bitmap.Config bitmapConfig = bitmap.getConfig();
				// Only the two ARGB configs upload as GL_RGBA; any other config, such as RGB_565,
				// uploads as GL_RGB.
				if( bitmapConfig == Bitmap.Config.ARGB_4444 || bitmapConfig == Bitmap.Config.ARGB_8888 ) {
					alpha = true;
				}
				int fmt = alpha?GLES20.GL_RGBA:GLES20.GL_RGB;
				// An unsupported bitmap config makes texImage2D throw, which is swallowed here so
				// that false is returned and load frees the source and the GL name.
				try {
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fmt,  bitmap, 0);
					bRet = true;
				} catch( IllegalArgumentException e ) {}
			}
			return bRet;
		}

		@Override
		public final int getWidth() {
			return bitmap != null?bitmap.getWidth() : 0;
		}

		@Override
		public final int getHeight() {
			return bitmap != null?bitmap.getHeight() : 0;
		}
		
	}
	
	/**
	 * Holds ETC1 data; a read failure leaves texture null, so upload then returns false.
	 */
	class EtcSource implements TextureSource {
		private ETC1Util.ETC1Texture texture;
		
		public EtcSource(  ) {
			texture = null;
		}

		@Override
		public final void release() {
			texture = null;
		}

		@Override
		public final void load( InputStream in ) {
			try {
				texture = ETC1Util.createTexture( in );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}

		@Override
		public final boolean upload(int target, int level, int border) {
			boolean bResult = false;
			if( texture != null ) {
				// Uploads compressed data when ETC1 is supported, and otherwise decodes it to the
				// given RGB 565 fallback format.
				ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texture);
				bResult = true;
			}
			return bResult;
		}

		@Override
		public final int getWidth() {
			return texture != null ? texture.getWidth() : 0;
		}

		@Override
		public final int getHeight() {
			return texture != null ? texture.getHeight() : 0;
		}
		
	}

	public class TextureEntry {
		private Context context;
		/**
		 * A path of null marks a resource entry and load branches on it; resourceId stays -1 for
		 * file entries.
		 */
		private int resourceId = -1;
		/**
		 * A handle of 0 means no GL texture exists, and isLoaded tests only this.
		 */
		private int glHandle = 0;
		private int width, height;
		private int requestedWidth, requestedHeight;
		private TextureSource source = null;
		private boolean loaded = false;
		private boolean etc1 = true;
		private String path = null;
		
		/** Used for texture loaded from resources */
		public TextureEntry( Context context, int resourceId ) {
			this.context = context;
			this.resourceId = resourceId;
		}
		
		/**
		 * A first pass reads bounds only, then the smallest sample size whose 4-byte-per-pixel
		 * size fits maxBytes is chosen.
		 */
		private Bitmap decodeSampled( String path, int maxBytes ) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream in = new FileInputStream( path );
				BitmapFactory.decodeStream(in, null, options);
				in.close();

				int sampleSize = 1;
				// For example, a 4000x3000 image with 3,145,728 bytes allowed needs 12,000,000 at
				// size 2, 5,332,000 at size 3, and 3,000,000 at size 4, which fits.
				while( ( options.outWidth/sampleSize * (options.outHeight/sampleSize) ) << 2 > maxBytes ) {
					sampleSize++;
				}
				Log.d( "decodeFile(): Org. size: ", options.outWidth + " , " + options.outHeight + " ,sample size: " + sampleSize );

				// Fresh options clear inJustDecodeBounds so the second pass returns pixels.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				in = new FileInputStream( path );
				Bitmap bitmap = BitmapFactory.decodeStream( in, null, options );
				in.close();
				return bitmap;
			} catch( IOException e ) {
				return null;
			}
		}		
		
		/** Used for images from storage */
		public TextureEntry( Context context, String path, int width, int height) {
			this.context = context;
			this.path = path;
			this.requestedWidth = width;
			this.requestedHeight = height;
			
			// Odd requested sizes are rounded up to even, for example 1079 becomes 1080.
			if( this.requestedWidth%2 != 0 ) {
				this.requestedWidth++;
			}
			if( this.requestedHeight%2 != 0 ) {
				this.requestedHeight++;
			}
		}
		
		private boolean isLoaded() {
			return glHandle != 0;
		}

		private boolean loadFromResource() {
			InputStream in = context.getResources().openRawResource(resourceId);
			boolean bResult = true;
			try {
				// bResult is never set false, so a failed ETC1 read surfaces only as a false
				// upload.
				TextureSource ts = etc1 ? new EtcSource() : new BitmapSource(); 
				ts.load(in);
				source = ts;
			} finally {
				try {
					in.close();
				} catch( IOException e ) {
				}
			}
			return bResult;
		}

		public final String getPath() {
			return path;
		}
		
		/**
		 * Only the GL name is deleted; a kept file bitmap lets the next load upload again without
		 * decoding.
		 */
		public final void unload() {
			if (isLoaded()) {
				int[] textures = new int[1];
				textures[0] = glHandle;
				GLES20.glDeleteTextures(1, textures, 0);
				glHandle = 0;
			}
		}

		/**
		 * Returns the existing handle, or a new one after upload, or 0 when the source or the
		 * upload fails, because unload resets the handle.
		 */
		public final int load() {
			if (!isLoaded()) {
				Log.d( "load(): resource_id: ", resourceId + " path: " + path );
				
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				glHandle = textures[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glHandle);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				

				// Source is non-null here only for a file bitmap kept from an earlier load.
				boolean bLoaded = source != null;
				
				if( source == null ) {
					if( path != null ) {
						// Decoding is capped at 1024x768 RGBA (3,145,728 bytes) or twice the
						// requested RGBA size, whichever is smaller; a 1080x1920 request gives
						// 16,588,800, so the cap wins.
						int max_bytes = 1024*768*4; 
						int num_bytes = requestedWidth*requestedHeight*4*2;
						
						int bytes_to_read = Math.min( max_bytes, num_bytes );
						Bitmap bmp = decodeSampled(path, bytes_to_read	);
						if( bmp != null ) {
							Log.i( "loadBitampFromFile", String.format("Src. image size: (%d,  %d)", bmp.getWidth(), bmp.getHeight() )  );
							// Center-crops to the requested aspect ratio, cutting width when the
							// image is relatively wider and height otherwise.
							if( bmp.getWidth() != requestedWidth || bmp.getHeight() != requestedHeight ) {
								
								double requestedAspectRatio = (double) requestedWidth/requestedHeight;
								int bw,bh;
								
								if( requestedAspectRatio > ((double)bmp.getWidth()/bmp.getHeight()) ) {
									bw = bmp.getWidth();
									bh = (int) (bmp.getWidth() / requestedAspectRatio + 0.5);
								} else {
									// For example, a 1000x750 bitmap with a 1080x1920 request has
									// ratio 0.5625 below 1.333, so bw is (int)421.875 = 421 and bh
									// is 750.
									bw = (int) (requestedAspectRatio * bmp.getHeight());
									bh = bmp.getHeight();
								}
								
								// Odd sizes become even by growing while still inside the bitmap,
								// or else by shrinking; 421 grows to 422, giving l = 289 and t =
								// 0.
								if( bw%2 != 0 ) {
									if( bw < bmp.getWidth() ) {
										bw += 1;
									} else {
										bw -= 1;
									}
								}
								if( bh%2 != 0 ) {
									if( bh < bmp.getHeight() ) {
										bh += 1;
									} else {
										bh -= 1;
									}
								}
								
								int l = (bmp.getWidth()-bw)/2;
								int t = (bmp.getHeight()-bh)/2;									
								
								Log.i( "loadBitampFromFile", String.format("Scale. image size: (%d,  %d), (l,t) = (%d, %d)",  bw, bh, l, t )  );
								bmp = Bitmap.createBitmap(bmp, l, t, bw, bh);
							}
							
							if( bmp != null ) {
								source = new BitmapSource( bmp );
								bLoaded = true;
							} else {
								bLoaded = false;
							}
						}
					} else {
						bLoaded = loadFromResource();
					}					
				}

				boolean bResult = false;
				if( bLoaded ) {
					width = source.getWidth();
					height = source.getHeight();
					Log.d( "Source bitmap is ok, loading texture with handle ", glHandle + "" );
					bResult = source.upload( GLES20.GL_TEXTURE_2D, 0, 0 );
					// A resource source is dropped after upload, so it is reread on the next load.
					// A file bitmap is kept, so reloading after unload needs no file decode.
					// A failed upload frees the generated name, so a later call tries again.
					if( !bResult || path == null) {
						source.release();
						source = null;
						if( !bResult ) {
							unload();
						}
					}
				} else {
					Log.e( "TextureEntry", "No source bitmap!" );
					unload();
				}
				
				// A GL error after a successful upload is only logged and does not change the
				// result.
				if (bResult) {
					int error = GLES20.glGetError();
					if (error != GLES20.GL_NO_ERROR) {
						Log.d("Texture Load GLError: ", "" + error);
					}
				}
			}
			return glHandle;
		}

		/**
		 * Frees both the kept bitmap and the GL name, so the entry reloads fully on its next use.
		 */
		public final void release() {
			Log.e("TextureEntry", "releasing(): resource_id: " + resourceId + " path: " + path);
			if( source != null ) {
				source.release();
				source = null;				
			}
			unload();		
		}

		/**
		 * Width and height stay 0 until a load reaches a source, and are then the source size
		 * after cropping.
		 */
		public final int getWidth() {
			return width; 
		}
		
		public final int getHeight() {
			return height; 
		}
		
	}

	/**
	 * load fills the source from a stream, upload writes to the currently bound texture, and
	 * release drops the data.
	 */
	static interface TextureSource {
		public void release();
		public void load( InputStream in );
		public boolean upload(int target, int level, int border);
		int getWidth();
		int getHeight();
	}
	
	private HashMap<String, TextureEntry> entries;
	private Context context;

	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	public TextureCache(Context context) {
		this.context = context;
		this.entries = new HashMap<String, TextureEntry>();
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * An unknown key yields 0; a known key loads on demand, so this must run on the GL thread.
	 */
	public final synchronized int getTextureHandle(String key) {
		TextureEntry entry = entries.get(key);
		int glHandle = entry != null ? entry.load() : 0;
		Log.d("textureHandle", key + "  " + glHandle);
		return glHandle;
	}

	/**
	 * Entries stay in the map with their file bitmaps, so handles are recreated by later
	 * getTextureHandle calls.
	 */
	public final synchronized void releaseAll() {
		for (TextureEntry entry : entries.values()) {
			entry.unload();
		}
	}

	/**
	 * An existing key is kept unchanged, whereas addPath always replaces its entry.
	 */
	public final synchronized void addResource(int nResourceId, String key) {
		if (!entries.containsKey(key)) {
			entries.put(key, new TextureEntry(context, nResourceId));
		}
	}
	
	public final synchronized void addPath(String key, String path, int width, int height) {
		TextureEntry oldEntry = entries.get(key);
		if( oldEntry != null ) {
			// The old entry's bitmap and texture are freed before it is replaced.
			entries.remove(key);
			oldEntry.release();
		}
		entries.put(key, new TextureEntry(context, path, width, height));
	}

	public final synchronized TextureEntry getEntry(String key) {
		return entries.get(key);
	}

}
