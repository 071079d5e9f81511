/*
 * Reads a whole stream into memory and copies it from position 0 into a ByteBuffer or IntBuffer,
 * bounded by the buffer's limit. Both loaders log an I/O error and return, leaving the buffer
 * unchanged or partly filled.
 */
package rs.lib.util;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import rs.lib.Logger;

/**
 * Direct pixel buffers in the native byte order, filled with raw bytes from an asset or a file.
 */
public class ByteBufferUtil {
	public static ByteBuffer createBuffer(int size) {
		// Direct memory in the platform's native byte order.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * Direct buffers are freed by the garbage collector; nothing is held here.
	 */
	public static void releaseBuffer(Buffer buffer) {
	}

	public static void loadFromAsset(AssetManager am, Buffer buffer, String path) {
		try {
			load(am.open(path), buffer);
		} catch (IOException e) {
			Logger.logSevere("ByteBufferUtil.loadFromAsset(), path=" + path + ", " + e);
		}
	}

	public static void loadFromPath(Buffer buffer, String path) {
		try {
			load(new FileInputStream(path), buffer);
		} catch (IOException e) {
			Logger.logSevere("ByteBufferUtil.loadFromPath(), path=" + path + ", " + e);
		}
	}

	private static void load(InputStream in, Buffer buffer) throws IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
			byte[] bytes = out.toByteArray();
			// rewind() moves to 0 but keeps the limit, so at most limit elements are written.
			// Extra file bytes are dropped, and a short file leaves the rest of the buffer
			// unchanged.
			buffer.rewind();
			if (buffer instanceof ByteBuffer) {
				((ByteBuffer) buffer).put(bytes, 0, Math.min(bytes.length, buffer.remaining()));
			} else if (buffer instanceof IntBuffer) {
				// Bytes are read as ints in the target's byte order; 10 bytes give 2 ints, and the
				// last 2 bytes are dropped.
				IntBuffer ints = ByteBuffer.wrap(bytes).order(((IntBuffer) buffer).order()).asIntBuffer();
				if (ints.remaining() > buffer.remaining()) ints.limit(buffer.remaining());
				((IntBuffer) buffer).put(ints);
			}
			// Rewound again so the reader starts at 0; buffer types other than ByteBuffer and
			// IntBuffer receive nothing.
			buffer.rewind();
		} finally {
			// The stream is closed on every path, including when reading throws.
			in.close();
		}
	}
}
