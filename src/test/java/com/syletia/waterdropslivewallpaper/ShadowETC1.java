/*
 * Replaces ETC1's native header checks on the host with Java reads of a PKM header held in a
 * ByteBuffer.
 */
package com.syletia.waterdropslivewallpaper;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's ETC1 for the tests (set in robolectric.properties): Robolectric has none of ETC1's
 * native code, so this reads the PKM header that ETC1Util.createTexture checks. Decoding stays a
 * no-op, like the host's GL.
 */
@Implements(ETC1.class)
public class ShadowETC1 {
	private static int bigEndianShort(Buffer header, int index) {
		ByteBuffer bytes = (ByteBuffer) header;
		// Absolute reads, so the buffer's position is untouched; for example, bytes 0x01 0xE0 give
		// 480.
		return (bytes.get(index) & 0xff) << 8 | bytes.get(index + 1) & 0xff;
	}

	@Implementation
	protected static boolean isValid(Buffer header) {
		byte[] magic = new byte[6];
		((ByteBuffer) header).duplicate().get(magic);
		return new String(magic).equals("PKM 10");
	}

	@Implementation
	protected static int getWidth(Buffer header) {
		return bigEndianShort(header, 12);
	}

	@Implementation
	protected static int getHeight(Buffer header) {
		return bigEndianShort(header, 14);
	}

	@Implementation
	protected static int getEncodedDataSize(int width, int height) {
		// Rounds each side up to a multiple of 4, then counts half a byte per pixel: 5x3 gives
		// 8*4/2 = 16.
		return ((width + 3) & ~3) * ((height + 3) & ~3) / 2;
	}
}
