/*
 * Stand-in for the Wi-Fi camera, a device that is not rebuilt here. Plain Java on one address of
 * this machine (loopback), it lets WifiDirectCamera run: the line protocol on port 5000, the
 * MJPEG stream and snapshot on 8080 and the access-point list on 80. Every value it gives comes
 * from whoever starts it; the queries it gets are kept in order so that they can be looked at.
 */
package com.talvatia.lite.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiCameraStandIn {
	private static final Pattern QUERY = Pattern.compile("(\\d{8}),(.*?)(?=\\d{8},|$)", Pattern.DOTALL);

	private final String mHost;
	private String mVersion = null;
	private String mSerial = null;
	private String mShtTa = null, mShtHu = null;
	private String mMlxTa = null, mMlxTo = null;
	private int[] mMoisture = null;
	private List<byte[]> mFrames = new ArrayList<byte[]>();
	private String mApList = "";
	private String mMac = null;

	private final List<String> mQueries = new ArrayList<String>();
	private ServerSocket mLineServer = null;
	private HttpServer mStreamServer = null, mWebServer = null;
	private ExecutorService mExecutor = null;
	private Connection mCurrent = null, mWaiting = null;
	private volatile boolean mRunning = false;

	public WifiCameraStandIn(String host) {
		mHost = host;
	}

	public void setVersion(String version) { mVersion = version; }
	public void setSerial(String serial) { mSerial = serial; }
	public void setSht(String taHex, String huHex) { mShtTa = taHex; mShtHu = huHex; }
	public void setMlx(String taHex, String toHex) { mMlxTa = taHex; mMlxTo = toHex; }
	/** The moisture readings of the MS:2 and MS:1 answers; none means those go unanswered. */
	public void setMoisture(int first, int second) { mMoisture = new int[]{first, second}; }
	public void setFrames(List<byte[]> jpegFrames) { mFrames = jpegFrames; }
	public void setApList(String scanText) { mApList = scanText; }
	public void setMac(String mac) { mMac = mac; }

	/** The queries received so far, ACKs left out, each without its index. */
	public synchronized List<String> getQueries() {
		return new ArrayList<String>(mQueries);
	}

	public void start() throws IOException {
		InetAddress address = InetAddress.getByName(mHost);
		mRunning = true;
		mLineServer = new ServerSocket();
		mLineServer.setReuseAddress(true);
		mLineServer.bind(new InetSocketAddress(address, 5000));
		mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		});
		mExecutor.execute(this::acceptLoop);

		mStreamServer = HttpServer.create(new InetSocketAddress(address, 8080), 0);
		mStreamServer.createContext("/", this::serveStream);
		mStreamServer.setExecutor(mExecutor);
		mStreamServer.start();

		mWebServer = HttpServer.create(new InetSocketAddress(address, 80), 0);
		mWebServer.createContext("/aplist.txt", exchange -> reply(exchange, "text/plain", mApList.getBytes(StandardCharsets.UTF_8)));
		mWebServer.setExecutor(mExecutor);
		mWebServer.start();
	}

	public void stop() {
		if (!mRunning)
			return;
		mRunning = false;
		try { mLineServer.close(); } catch (Exception e) {}
		synchronized (this) {
			if (mCurrent != null) mCurrent.close();
			if (mWaiting != null) mWaiting.close();
			mCurrent = mWaiting = null;
		}
		mStreamServer.stop(0);
		mWebServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Sends a line to the connected app: a key status line, ARH_LENSE:n, UVC:OFFLINE, ... */
	public synchronized void send(String line) {
		if (mCurrent != null)
			mCurrent.send(line);
	}

	/** Closes the app's connection without a line first, as a camera that restarts does. */
	public synchronized void closeConnection() {
		if (mCurrent != null)
			mCurrent.close();
		mCurrent = null;
	}

	private void acceptLoop() {
		while (mRunning) {
			try {
				Connection connection = new Connection(mLineServer.accept());
				synchronized (this) {
					if (mCurrent == null) {
						mCurrent = connection;
						connection.send("00000000,FFFFFF");
					} else {
						if (mWaiting != null)
							mWaiting.close();
						mWaiting = connection;
						connection.send("00000000,AAAAAA");
						mCurrent.send("00000000,BBBBBB");
					}
				}
				mExecutor.execute(() -> connection.readLoop());
			} catch (IOException e) {
				return;
			}
		}
	}

	private synchronized void onQuery(Connection from, String index, String query) {
		if (query.equals("ACK"))
			return;
		mQueries.add(query);
		from.send(index + ",ACK");
		if (query.equals("CONNECT_REQ") && from == mWaiting) {
			if (mCurrent != null) {
				mCurrent.send(index + ",CLOSE_BY_CONNECT_REQ");
				mCurrent.close();
			}
			mCurrent = from;
			mWaiting = null;
			from.send("00000000,FFFFFF");
		} else if (query.equals("DISCONNECT_REQ")) {
			from.send(index + ",CLOSE_BY_DISCONNECT_REQ");
			from.close();
			if (from == mCurrent) mCurrent = null;
			if (from == mWaiting) mWaiting = null;
		} else if (query.equals("VERSION_REQ")) {
			from.send(index + ",VER:" + mVersion);
		} else if (query.equals("GET_VAR:SERIAL")) {
			from.send(index + ",RSP_VAR:SERIAL," + mSerial);
		} else if (query.equals("SHT20_REQ")) {
			from.send(index + ",SHT_TA:" + mShtTa + ",SHT_HU:" + mShtHu);
		} else if (query.equals("MLX90615_REQ")) {
			from.send(index + ",MLX_TA:" + mMlxTa + ",MLX_TO:" + mMlxTo);
		} else if (query.contains("PV:1")) {
			from.send(index + ",CAM_READY");
		} else if (query.endsWith("MS:2") && mMoisture != null) {
			from.send(index + ",CB:0,AC:0,MU:0,MD:0,MS:" + mMoisture[0]);
		} else if (query.endsWith("MS:1") && mMoisture != null) {
			from.send(index + ",CB:0,AC:0,MU:0,MD:0,MS:" + mMoisture[1]);
		} else if (query.equals("APSCAN_REQ")) {
			from.send(index + ",AP_COUNT:" + (mApList.split("Cell", -1).length - 1));
		} else if (query.startsWith("SET_APINFO:")) {
			String ssid = query.substring("SET_APINFO:".length()).split(",")[0];
			from.send(index + ",APINFO_RSP,SSID:" + ssid + ",MAC:" + mMac);
		}
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getQuery();
		if ("action=snapshot".equals(action) && !mFrames.isEmpty()) {
			reply(exchange, "image/jpeg", mFrames.get(0));
			return;
		}
		if (!"action=stream".equals(action) || mFrames.isEmpty()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream os = exchange.getResponseBody()) {
			for (int i = 0; mRunning; i = (i + 1) % mFrames.size()) {
				byte[] frame = mFrames.get(i);
				os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.write(frame);
				os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				os.flush();
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			// the app stopped reading
		}
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private class Connection {
		private final Socket mSocket;

		Connection(Socket socket) {
			mSocket = socket;
		}

		synchronized void send(String line) {
			try {
				OutputStream os = mSocket.getOutputStream();
				os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try { mSocket.close(); } catch (IOException e) {}
		}

		void readLoop() {
			byte[] buffer = new byte[4096];
			try {
				InputStream is = mSocket.getInputStream();
				int length;
				while ((length = is.read(buffer)) >= 0) {
					Matcher m = QUERY.matcher(new String(buffer, 0, length, StandardCharsets.UTF_8));
					while (m.find())
						onQuery(this, m.group(1), m.group(2).trim());
				}
			} catch (IOException e) {
				// closed
			}
			synchronized (WifiCameraStandIn.this) {
				if (mCurrent == this) mCurrent = null;
				if (mWaiting == this) mWaiting = null;
			}
			close();
		}
	}
}
