package com.talvatia.lite.base;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the JPEG frames of an MJPEG streamer's "?action=stream": a multipart/x-mixed-replace body
 * whose parts carry their own headers, Content-Length among them, before the JPEG bytes.
 */
public class MultipartJpegInputStream extends DataInputStream {
	private static HttpURLConnection mConnection = null;

	private MultipartJpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the stream at url, or returns null where it can't be opened.
	 */
	public static MultipartJpegInputStream read(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			mConnection = connection;
			return new MultipartJpegInputStream(connection.getInputStream());
		} catch (Exception e) {
			Log.e("MJPEG", e.toString(), e);
			closeConnection();
			return null;
		}
	}

	public static void closeConnection() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	/**
	 * Skips the boundary and part headers and returns the next part's JPEG bytes, or null at the
	 * end of the stream.
	 */
	public byte[] readMultipartJpegFrame() throws IOException {
		int contentLength = -1;
		String line;
		while ((line = readHeaderLine()) != null) {
			if (line.isEmpty()) {
				if (contentLength >= 0) {
					byte[] frame = new byte[contentLength];
					readFully(frame);
					return frame;
				}
			} else if (line.toLowerCase().startsWith("content-length:")) {
				contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
			}
		}
		return null;
	}

	private String readHeaderLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) != -1) {
			if (c == '\n')
				return sb.toString();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
