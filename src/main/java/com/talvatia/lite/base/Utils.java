package com.talvatia.lite.base;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	private static long mLastTime = 0;

	/**
	 * Deletes everything below dir, and dir itself when withSelf is true.
	 */
	public static void deleteDir(File dir, boolean withSelf) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDir(child, true);
				else
					child.delete();
			}
		}
		if (withSelf)
			dir.delete();
	}

	/**
	 * Copies the whole input to the output and closes both streams.
	 */
	public static void fileCopy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = is.read(buffer)) >= 0) {
				os.write(buffer, 0, length);
			}
			os.flush();
		} finally {
			try { is.close(); } catch (IOException e) {}
			os.close();
		}
	}

	/**
	 * Logs a timing mark with the milliseconds passed since the previous mark.
	 */
	public static void setTime(int step) {
		long now = System.currentTimeMillis();
		Log.v("TIME", "step " + step + ", gap : " + (mLastTime == 0 ? 0 : now - mLastTime) + " ms");
		mLastTime = now;
	}

	/**
	 * The format that shots are compressed in; the SDK's image files are PNG.
	 */
	public static Bitmap.CompressFormat getCompressFormat() {
		return Bitmap.CompressFormat.PNG;
	}
}
