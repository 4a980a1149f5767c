package transfer;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * Byte and file helpers.
 * Bluetooth sync packets start with a 9-byte header: [0] = packet type, [1..8] = a long value
 * (a length, a size or a count), big-endian.
 * Folder helpers for ClearMapCacheService: size of a folder and emptying it, which cancel() stops.
 */
public class CacheUtils {

	public static final int HEADER_SIZE = 9;

	private static volatile boolean cancelled = false;

	public static byte readType(byte[] buf) {
		return buf[0];
	}

	public static long readLength(byte[] buf) {
		long value = 0;
		for (int i = 1; i < HEADER_SIZE; i++) {
			value = (value << 8) | (buf[i] & 0xFF);
		}
		return value;
	}

	public static void putType(byte type, byte[] buf) {
		buf[0] = type;
	}

	public static void putValue(long value, byte[] buf) {
		for (int i = HEADER_SIZE - 1; i >= 1; i--) {
			buf[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	// stops a running clearCache()
	public static void cancel() {
		cancelled = true;
	}

	public static void resetCancel() {
		cancelled = false;
	}

	// total size of the files in the folder and its subfolders (of the file, for a file)
	public static long getFolderSize(File dir) {
		if (dir == null || !dir.exists()) return 0;
		if (dir.isFile()) return dir.length();
		long size = 0;
		File[] files = dir.listFiles();
		if (files == null) return 0;
		for (File f : files) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}

	public static String getFolderSizeText(Context ctx, String path) {
		return Formatter.formatFileSize(ctx, getFolderSize(new File(path)));
	}

	// deletes everything inside the folder (the folder stays), until cancel() is called
	public static void clearCache(Context ctx, File dir) {
		if (dir == null || !dir.isDirectory()) return;
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (cancelled) return;
			if (f.isDirectory()) {
				clearCache(ctx, f);
				if (cancelled) return;
			}
			f.delete();
		}
	}
}
