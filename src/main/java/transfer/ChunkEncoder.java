package transfer;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file sent in Bluetooth sync packets (header: see CacheUtils).
 * Send side: openFile(), readHeader() = type 5, value = file size, then the file name in Base64;
 * readChunk() = type 6, value = data length, then up to CHUNK_SIZE bytes of the file (null at the end).
 * Receive side: open() tells whether the file is wanted, begin() creates it, feed() writes the data
 * of each type-6 packet and returns 5 once the whole file has arrived (6 while more is due, -1 on error).
 * Each packet fits the receiver's 1024-byte read buffer.
 */
public class ChunkEncoder {

	public static final byte TYPE_FILE_HEADER = 5;
	public static final byte TYPE_CHUNK = 6;
	public static final int CHUNK_SIZE = 1000;

	// send side
	private FileInputStream input = null;
	private String name = null;
	private long totalSize = 0;
	private long bytesSent = 0;

	// receive side
	private FileOutputStream output = null;
	private String path = null;
	private long total = 0;
	private long written = 0;

	public void openFile(String filePath) {
		closeInput();
		File f = new File(filePath);
		name = f.getName();
		totalSize = f.length();
		bytesSent = 0;
		try {
			input = new FileInputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
			input = null;
		}
	}

	public byte[] readHeader() {
		byte[] nameBytes = Base64.encode((name == null ? "" : name).getBytes(), Base64.NO_WRAP);
		byte[] packet = new byte[CacheUtils.HEADER_SIZE + nameBytes.length];
		CacheUtils.putType(TYPE_FILE_HEADER, packet);
		CacheUtils.putValue(totalSize, packet);
		System.arraycopy(nameBytes, 0, packet, CacheUtils.HEADER_SIZE, nameBytes.length);
		return packet;
	}

	public byte[] readChunk() {
		if (input == null) return null;
		byte[] data = new byte[CHUNK_SIZE];
		int n;
		try {
			n = input.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			n = -1;
		}
		if (n <= 0) {
			closeInput();
			return null;
		}
		byte[] packet = new byte[CacheUtils.HEADER_SIZE + n];
		CacheUtils.putType(TYPE_CHUNK, packet);
		CacheUtils.putValue(n, packet);
		System.arraycopy(data, 0, packet, CacheUtils.HEADER_SIZE, n);
		bytesSent += n;
		return packet;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getTotalSize() {
		return totalSize;
	}

	private void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
	}

	// the files in the folder (full paths, by name); empty when there is none
	public ArrayList<String> listFiles(String dir) {
		ArrayList<String> result = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files == null) return result;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) result.add(f.getAbsolutePath());
		}
		return result;
	}

	// false when the file is not wanted: the same file (same size) is there already, or its folder can't be made
	public boolean open(String filePath, long size) {
		File f = new File(filePath);
		File parent = f.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
		return !(f.isFile() && f.length() == size);
	}

	// starts receiving a file of the given size into filePath
	public void begin(String filePath, long size) {
		closeOutput();
		path = filePath;
		total = size;
		written = 0;
		try {
			File f = new File(filePath);
			File parent = f.getParentFile();
			if (parent != null && !parent.isDirectory()) parent.mkdirs();
			output = new FileOutputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
			output = null;
		}
	}

	// writes the data of a type-6 packet of len bytes (header included)
	public int feed(byte[] buf, int len) {
		if (output == null) return -1;
		int n = len - CacheUtils.HEADER_SIZE;
		try {
			if (n > 0) {
				output.write(buf, CacheUtils.HEADER_SIZE, n);
				written += n;
			}
			if (written >= total) {
				closeOutput();
				return 5;
			}
			return 6;
		} catch (IOException e) {
			e.printStackTrace();
			closeOutput();
			return -1;
		}
	}

	private void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
			output = null;
		}
	}

	public long getWritten() {
		return written;
	}

	public long getTotal() {
		return total;
	}

	public String getPath() {
		return path;
	}
}
