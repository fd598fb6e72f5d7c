/*
 * Reads and writes whole files as byte arrays and converts between bytes and Base64 text through
 * Base64Util; readFileBase64 and decodeToFile chain those two steps.
 */
package com.garrevan.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作的工具类
 */
public class FileUtil {
	
	private static final int BUFFER_SIZE = 1024;

	public static byte[] decodeBase64(String base64) throws Exception {
		return Base64Util.decode(base64);
	}

	public static String encodeBase64(byte[] data) throws Exception {
		return new String(Base64Util.encode(data));
	}

	public static String readFileBase64(String path) throws Exception {
		return encodeBase64(readFile(path));
	}

	public static void decodeToFile(String path, String base64) throws Exception {
		writeFile(decodeBase64(base64), path);
	}

	public static byte[] readFile(String path) throws Exception {
		// A path that does not exist yields an empty array rather than an exception.
		byte[] bbuf = new byte[0];
		File file = new File(path);
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE * 2);
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((count = in.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, count);
				byteArrayOutputStream.flush();
			}
			byteArrayOutputStream.close();
			in.close();
			bbuf = byteArrayOutputStream.toByteArray();
		}
		return bbuf;
	}

	public static void writeFile(byte[] write, String filename) throws Exception {
		InputStream in = new ByteArrayInputStream(write);
		File file = new File(filename);
		// Creates any missing parent directories. A bare file name has no parent and resolves
		// against the working directory.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// createNewFile does nothing when the file already exists; FileOutputStream then truncates
		// it, so the old contents are replaced.
		file.createNewFile();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
				out.flush();
			}
		} finally {
			out.close();
		}
		in.close();
	}

}
