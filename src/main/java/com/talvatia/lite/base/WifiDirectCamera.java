/*
 * Connects to a Wi-Fi camera and drives it. A background loop watches the connected SSID and opens
 * a TCP control socket to DOMAIN on port 5000. A reader thread parses the camera's text lines into
 * state changes, sensor values, key events and callbacks, while HTTP on port 8080 supplies the
 * MJPEG preview and snapshots. Outgoing commands are numbered lines: most wait in a queue that
 * sends one at a time and only after an ACK line, while ACKs, "SHT20_REQ" and Wi-Fi credentials
 * are written directly. clear() tears everything down, so tryConnect must be called again
 * afterwards, and many fields are static and so shared by every instance.
 */
package com.talvatia.lite.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class WifiDirectCamera extends ACamera
{
    /**
     * Non-null once tryConnect has started the SSID loop. startPreview checks it to decide whether
     * a connection exists, and clearPing nulls it to end the loop.
     */
    private Thread mCameraPingThread = null;
    /**
     * Both streams come from the current socket in branchSocket. The output is what checkQueries
     * and the direct path of doQuery write to.
     */
    private InputStream mSocketInput = null;
    private OutputStream mSocketOutput = null;
    /**
     * Used to reach WifiManager and the shared preferences. Only setWifiDirectDevice checks it for
     * null.
     */
    private Context mApplicationContext = null;
    /**
     * Holds the reported serial, or fifteen zeros when the camera answers with an error or a short
     * reply.
     */
    private String mSerial              = null;
    /**
     * Logs one line every 60 s from the first tryConnect until clear cancels it.
     */
    private Timer mDummyTimer           = null;
    // the camera's address; the system property "lite.camera.host" points it elsewhere
    public static final String DOMAIN  = System.getProperty("lite.camera.host", "192.168.1.1");
    /**
     * Set by the "UVC:ONLINE" and "UVC:OFFLINE" lines. It decides whether a lens line is reported
     * through getLenzAdcString or as "NONE".
     */
    boolean isUVC_CONNECTION = true;
    /**
     * At most one cancel timer is live: each startHydrationCancelTimer call cancels the previous
     * one first. When it fires it reports -2,-2.
     */
    private Timer mHydrationCancelTimer     = null;
    /**
     * These three are static and are overwritten by each doHydration call. mUserAge feeds the
     * second hydration value, and the other two only size the cancel delay.
     */
    private static int mUserAge         = 10;
    private static int mTryCount        = 3;
    private static int mTimeOutInMills  = 500;
    /**
     * True from the second doHydration query until the camera's first MS change, which then counts
     * as the start of a measurement rather than its end.
     */
    private boolean mIsIdleMoisture = false;


    /**
     * Stops the ping loop first, so it cannot reopen a socket during the teardown. It then closes
     * the socket and timers and resets the AP name, stored device name, ACK gate, counter and
     * queue before reporting DISCONNECTED.
     */
    @Override
    public void clear()
    {
        Log.v("FIN","call clear");
        clearPing();
        clearSocket();
        stopRandomKey();
        if(mDummyTimer != null)
        {
            mDummyTimer.cancel();
            mDummyTimer = null;
        }

        mPrevAPName = null;
        setWifiDirectDevice(null);
        mIsAckReceived = true;
        mQueryNumber = 0;
        mQueryQue.clear();

        setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
    }

    /**
     * Without a running ping loop it asks for a reconnect through onEvent and does nothing else.
     * Otherwise it blocks the caller for about 459 ms (159 ms, the LED query, then 300 ms) and
     * starts reading the stream 500 ms later on a new Timer thread.
     */
    @Override
    public void startPreview(int led)
    {
        if(mCameraPingThread == null)
        {
            onEvent("ReconnectMessage", null);
        }
        else
        {
            mIsPreview = true;
            try
            {
                Thread.sleep(159);
            }
            catch (Exception e)
            {
                Log.e("ERROR",e.toString(),e);
            }
            turnLED(led);
            try
            {
                Thread.sleep(300);
            }
            catch (Exception e)
            {
                Log.e("ERROR",e.toString(),e);
            }

            // readPreviewStream runs on this Timer's thread and keeps it until mIsPreview turns
            // false.
            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    readPreviewStream(
                        "http://" + DOMAIN + ":8080/?action=stream");
                }
            }, 500);
        }
    }

    @Override
    public boolean isPreviewing() {
        return mIsPreview;
    }

    @Override
    public void stopPreview()
    {
        mIsPreview = false;
    }

    /**
     * The three arguments are stored before the worker starts. The queued queries return as soon
     * as they are queued, so the cancel timer below is armed before anything is sent.
     */
    @Override
    public void doHydration(int userAge, int tryCount, int timeOutInMills)
    {
        mUserAge = userAge;
        mTryCount = tryCount;
        mTimeOutInMills = timeOutInMills;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each query here waits in the ACK-gated queue. The first one sets MS:0, and after
                // 500 ms the second one sets MS:2 and marks the idle state, which tells the reader
                // the next MS change starts a measurement.
                boolean sendSuccessed = doQuery("MD:00,PV:0,RS:0,MS:0", false);
                if(sendSuccessed)
                {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e("ERROR",e.toString(),e);
                    }
                    mIsIdleMoisture = true;
                    sendSuccessed = doQuery("MD:00,PV:0,RS:0,MS:2", false);

                    if(!sendSuccessed)
                    {
                        mMS = 0;
                        startHydrationCancelTimer(-1);
                        onHydration(-2,-2);
                    }
                }
                else
                {
                    mMS = 0;
                    startHydrationCancelTimer(-1);
                    onHydration(-2,-2);
                }
            }
        }).start();

        // With the defaults, 5000 + 500 × 3 = 6500 ms pass before -2,-2 is reported, unless a
        // status line from the camera resets or cancels this timer first.
        startHydrationCancelTimer(5000 + timeOutInMills * tryCount);
    }

    /**
     * A time of zero or less only cancels the current timer, as with -1 after a finished
     * measurement. A positive time replaces the current timer with a new one.
     */
    private void startHydrationCancelTimer(long time)
    {
        if(mHydrationCancelTimer != null)
        {
            mHydrationCancelTimer.cancel();
            mHydrationCancelTimer = null;
        }

        if(time > 0)
        {
            mHydrationCancelTimer = new Timer();
            mHydrationCancelTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    // The field is cleared before the report, and mMS goes back to 0 so that no
                    // stale baseline is carried into the next measurement.
                    mHydrationCancelTimer = null;
                    mMS = 0;
                    onHydration(-2, -2);
                }
            }, time);
        }
    }


    /**
     * Does nothing unless previewing. Stopping the preview ends the stream loop in
     * readPreviewStream before the snapshot request. onShot and the LED-off query run on the main
     * thread.
     */
    @Override
    public void takeShot()
    {
        if(!isPreviewing())
        {
            return;
        }

        stopPreview();
        new AsyncTask<String, Object, byte[]>() {
            @Override
            protected byte[] doInBackground(String... strings)
            {
                byte[] bytes = null;
                try
                {
                    URL url = new URL(strings[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Only the connect step has a 10 s limit. The read uses the connection's
                    // default timeout.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.connect();

                    InputStream is = urlConnection.getInputStream();

                    bytes = getBytesFromInputStream(is);

                    is.close();
                }
                catch (Exception e)
                {
                    Log.e("ERROR",e.toString(),e);
                }

                // If the request or the read fails, the last preview frame is used, so onShot can
                // still get a frame. The result is null only if no frame has been read yet.
                if(bytes == null)
                {
                    bytes = mLastPreview;
                }
                return bytes;
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                onShot(bytes);

                // The LED-off query is queued after onShot returns, so it waits for any earlier
                // queries and their ACKs.
                turnOffLED();
            }
        }.execute("http://" + DOMAIN + ":8080/?action=snapshot");
    }


    /**
     * Starts the SSID loop only when none is stored. Repeated calls while it runs change nothing
     * beyond the one-time timer, and the listener is passed to every makeSocket attempt.
     */
    public void tryConnect(final ExceptionListener listener)
    {
        if(mDummyTimer == null)
        {
            mDummyTimer = new Timer();
            mDummyTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.v("DIRECT","send dummy ack!");
                }
            }, 60 * 1000, 60 * 1000);
        }

        if(mCameraPingThread == null)
        {
            try
            {
                // The gate, counter and queue are reset before the loop starts, so the first query
                // on the new socket is sent without waiting for an ACK.
                mIsAckReceived = true;
                mQueryNumber = 0;
                mQueryQue.clear();

                // The field is assigned before start(), so the thread finds itself stored there
                // when it first checks the loop condition.
                mCameraPingThread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // clearPing() nulls this field to stop the loop. The loop notices only
                            // at the top of the next pass, which can be up to a second later, or
                            // longer if makeSocket is running; by then a new tryConnect may have
                            // stored its own thread here, which does not keep this loop going.
                            while(mCameraPingThread == Thread.currentThread())
                            {
                                // Null while Wi-Fi is off or the link speed is not positive. A
                                // pass with no SSID only sleeps.
                                String str = getWifiName();
                                Log.v("DIRECT","str : " + str + ", isAramDevice : " + isAramDevice(str) + ", mPrevAPName : " + mPrevAPName + ", mCameraPingThread : " + mCameraPingThread + ", connection state : " + getConnectionState());

                                try
                                {
                                    if(!TextUtils.isEmpty(str))
                                    {
                                        // The first SSID seen is only recorded. A state change
                                        // comes only from a later, different SSID or from the
                                        // switch below.
                                        if(mPrevAPName == null)
                                        {
                                            mPrevAPName = str;
                                        }
                                        else if(!str.equals(mPrevAPName))
                                        {
                                            // AP changed
                                            mPrevAPName = str;
                                            setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI_CONNECTING);
                                        }
                                        // States the connection itself produced are left alone, so
                                        // the loop does not override them. Any other state, such
                                        // as DISCONNECTED after the reader sees the peer close,
                                        // becomes WIFI_CONNECTING, and the next pass, about 1 s
                                        // later, opens the socket.
                                        switch (getConnectionState())
                                        {
                                            // After makeSocket the case falls through to the
                                            // break, so one pass makes at most one attempt.
                                            // makeSocket sets WIFI or CONNECT_FAILED itself.
                                            case CONNECTION_STATE_WIFI_CONNECTING:
                                                Thread.sleep(100);
                                                makeSocket(listener);
                                            case CONNECTION_STATE_WIFI:
                                            case CONNECTION_TRY_CONNECT_ALREADY_CONNECTED:
                                            case CONNECTION_STATE_CONNECT_FAILED:
                                            case CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE:
                                            case CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE:
                                            case CONNECTION_STATE_CLEAN_BLOCK_MODE:
                                                break;
                                            default:
                                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI_CONNECTING);
                                                break;
                                        }
                                    }

                                    // Any exception in a pass, including an interrupted sleep, is
                                    // printed and the loop carries on.
                                    Thread.sleep(1000);

                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("READY", e.toString(), e);
                            Log.e("ERROR", e.toString(), e);
                        }
                    }
                });
                mCameraPingThread.start();
            }
            catch (Exception e)
            {
                Log.e("ERROR", e.toString(), e);
            }
        }
    }

    /**
     * The caller's increment plus the one in doQuery advance the counter by two. From 4, the line
     * sent is "00000006,CONNECT_REQ".
     */
    public void disconnectPrevSocket()
    {
        ++mQueryNumber;
        doQuery("CONNECT_REQ", false);
    }

    /**
     * Queued like any other query. The reader maps lines containing "CLOSE_BY_DISCONNECT_REQ" to
     * CONNECT_FAILED.
     */
    public void disconnectCurrentSocket()
    {
        ++mQueryNumber;
        doQuery("DISCONNECT_REQ", false);

    }

    /**
     * Matches the prefix anywhere in the name, so a quoted SSID still matches. Null or empty gives
     * false.
     */
    private static boolean isAramDevice(String name)
    {
        if(TextUtils.isEmpty(name))
        {
            return false;
        }

        if(name.contains("PetdocScan_"))
        {
            return true;
        }

        return false;
    }

    /**
     * Logs every extra of the intent with its action. An intent without extras logs nothing.
     */
    private void prnBundle(Intent i)
    {
        Bundle b = i.getExtras();
        if(b != null)
        {
            Set<String> keys = b.keySet();
            Iterator<String> iter = keys.iterator();
            while(iter.hasNext())
            {
                String key = iter.next();
                Object value = b.get(key);
                Log.v("DIRECT" , "action : " + i.getAction() +", key : " + key + ", value : " + value);
            }
        }
    }

    /**
     * Only the context is stored. A camera connection starts with tryConnect.
     */
    public WifiDirectCamera(Context context)
    {
        mApplicationContext = context;
    }

    /**
     * Closes any previous socket first, so the old reader sees its socket replaced and skips
     * clear(). The reachability probe runs up to five times at 1 s each plus 100 ms, about 5.5 s
     * at most, and the connect goes ahead even when no probe succeeds.
     */
    private void makeSocket(ExceptionListener listener)
    {
        clearSocket();
        int count = 0;
        boolean isReachable = false;
        try
        {
            while(isReachable == false && count < 5)
            {
                isReachable = InetAddress.getByName(DOMAIN).isReachable(1000);
                Thread.sleep(100);
                ++count;
            }

            Log.v("DIRECT", "makeSocket mCameraPingThread : " + mCameraPingThread + ", mSocket : " + mSocket);
            mSocket = new Socket();
            Log.v("DIRECT", "makeSocket 3");
            InetSocketAddress address = new InetSocketAddress(DOMAIN, 5000);
            Log.v("DIRECT", "makeSocket 4, address : " + address);

            if(address != null)
            {
                // Called without a timeout, so it waits as long as the platform allows. The ping
                // loop is blocked for that time.
                mSocket.connect(address);
                Log.v("DIRECT", "makeSocket 5");
                mSocket.setTcpNoDelay(true);
                Log.v("DIRECT", "makeSocket 6");
                // The reader thread is running before the state becomes WIFI, so an early "FFFFFF"
                // line may set WIFI first.
                branchSocket(mSocket);
                Log.v("DIRECT", "makeSocket 8");
                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI);
            }
        }
        catch (Exception e)
        {
            Log.e("DIRECT",e.toString(),e);
            mSocket = null;
            // Forgetting the AP name means the next pass only records the SSID again.
            // CONNECT_FAILED is one of the states the loop leaves alone, so no new attempt is made
            // until the SSID changes or the state is changed elsewhere.
            mPrevAPName = null;
            try {
                // The 400 ms pause comes before the listener and the state change, so both happen
                // at least 400 ms after the failure.
                Thread.sleep(400);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            if(listener != null)
            {
                listener.onException(e);
            }
            setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CONNECT_FAILED);
        }
    }

    /**
     * This static counter numbers outgoing lines for all instances. It goes back to 0 on "FFFFFF"
     * and in clear(), and a six-field status line overwrites it with the camera's index.
     */
    private static int mQueryNumber = 0;
    /**
     * Queues a variable read: with the counter at 8, the line is "00000009,GET_VAR:SERIAL". It
     * always returns true.
     */
    private boolean doGetVar(String query)
    {
        ++mQueryNumber;
        String message = String.format("%08d", mQueryNumber) + ",GET_VAR:" + query;
        mQueryQue.add(message);
        checkQueries();
        return true;
    }

    /**
     * This is the send gate. True lets checkQueries send one queued line, and false holds the
     * queue until a line containing "ACK" arrives. It is volatile because the reader, timer and
     * sender threads all write it.
     */
    private volatile boolean mIsAckReceived = true;
    /**
     * A copy-on-write list, so the logging loop in checkQueries can iterate while other threads
     * add or remove entries.
     */
    private CopyOnWriteArrayList<String> mQueryQue = new CopyOnWriteArrayList<String>();
    /**
     * Each call starts its own thread and sends at most one query, and only while the gate is
     * open; the threads pass the gate one at a time. The gate stays closed until an ACK line
     * arrives. The query is taken off the queue before the write, so a failed write, for example
     * when mSocketOutput is null, drops that query.
     */
    private void checkQueries()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.v("READY","checkQueries, mIsAckReceived : " + mIsAckReceived + ", mQueryQue.size() : " + mQueryQue.size());
                    Log.v("〓","mIsAckReceived : " + mIsAckReceived + ", mQueryQue.size() : " + mQueryQue.size());
                    for(String str : mQueryQue)
                    {
                        Log.v("〓","str : " + str);
                    }
                    // The lock makes testing and closing the gate one step, so of several sender
                    // threads only one can send for each ACK.
                    synchronized (mQueryQue)
                    {
                        if(mIsAckReceived && mQueryQue.size() > 0)
                        {
                            // The gate is closed before the 60 ms pause and the write, and the
                            // lock is held through both, so the line goes out at least 60 ms after
                            // it is taken from the queue.
                            mIsAckReceived = false;
                            String message = mQueryQue.remove(0);
                            Log.v("READY","send query, message : " + message);
                            Log.v("→","" + message);

                            Thread.sleep(60);
                            mSocketOutput.write(message.getBytes());
                            mSocketOutput.flush();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("ERROR",e.toString(),e);
                }
            }
        }).start();
    }

    private Timer mAckRecievedCoverTimer = null;
    /**
     * Opens the gate 300 ms after the most recent call. A newer call cancels the earlier timer, so
     * only the last one counts.
     */
    private void doQueryAckCover()
    {
        if(mAckRecievedCoverTimer != null)
        {
            mAckRecievedCoverTimer.cancel();
            mAckRecievedCoverTimer = null;
        }
        mAckRecievedCoverTimer = new Timer();
        mAckRecievedCoverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the field is null because of a cancel, the gate stays as it is.
                if(mAckRecievedCoverTimer != null)
                {
                    mIsAckReceived = true;
                }
                mAckRecievedCoverTimer = null;
            }
        }, 300);
    }

    /**
     * Sends "SET_APINFO:" with SSID, security type and password in that order, with "1" when the
     * password is empty. For ("home", "", "psk2") this gives "SET_APINFO:home,psk2,1", and it is
     * written directly, not queued.
     */
    protected void sendWiFiInfo(String ssid, String password, String securityType)
    {
        ++mQueryNumber;
        String query = String.format("SET_APINFO:%s,%s,%s", ssid, securityType, TextUtils.isEmpty(password) ? "1" : password);
        doQuery(query, true);
    }

    protected boolean doQuery(final String query, boolean bySend)
    {
        return doQuery(query, bySend, null);
    }

    /**
     * With bySend the line skips the queue and the ACK gate and is written by its own thread.
     * Otherwise it joins the queue. A non-empty index replaces the generated number, which is how
     * ACK lines echo the camera's index. Either way it returns true before anything is written.
     */
    private boolean doQuery(final String query, boolean bySend, final String index)
    {
        if(bySend)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // The counter rises on the sender thread, so lines sent directly in quick
                        // succession may get their numbers in any order.
                        ++mQueryNumber;
                        String message = (TextUtils.isEmpty(index) ? String.format("%08d", mQueryNumber) : index) + "," + query;

                        // keep the Wi-Fi password out of the log
                        String loggable = (query != null && query.startsWith("SET_APINFO:")) ? "SET_APINFO" : message;
                        Log.v("READY","doQuery, message : " + loggable);
                        Log.v("→","" + loggable);

                        // The 60 ms delay matches the pause before queued sends. A write on a null
                        // or closed stream is only logged.
                        Thread.sleep(60);
                        mSocketOutput.write(message.getBytes());
                        mSocketOutput.flush();
                    }
                    catch (Exception e)
                    {
                        Log.e("ERROR",e.toString(),e);
                    }
                }
            }).start();
            return true;
        }

        Log.v("READY","doQuery, query : " + query);
        // The counter rises here even when an index is given, so every call advances the
        // numbering.
        ++mQueryNumber;
        String message = (TextUtils.isEmpty(index) ? String.format("%08d", mQueryNumber) : index) + "," + query;
        mQueryQue.add(message);
        checkQueries();
        return true;
    }

    /**
     * isCurrentSocket compares a reader's socket with this field to tell whether a newer socket or
     * clear() has replaced it.
     */
    private Socket mSocket = null;
    /**
     * 524288 bytes is 512 KiB. getBytesFromInputStream uses it both as its first buffer size and
     * as its growth step.
     */
    private static final int ONE_CLUSTER_SIZE = 524288;

    private boolean mIsPreview = false;

    byte[] mPreviewImage = null;
    /**
     * Holds the most recent preview frame's bytes. takeShot falls back to it when the snapshot
     * request yields nothing.
     */
    private byte[] mLastPreview = null;

    /**
     * The LED number is zero-padded to two digits. Passing 3 queues "MD:03,PV:1,RS:0,MS:0".
     */
    private void turnLED(int led)
    {
        doQuery("MD:" + String.format("%02d,PV:1,RS:0,MS:0",led), false);
    }

    /**
     * These hold the last values seen for the five status fields. Only a change fires a key event
     * or a hydration step. They are static, so they outlive clear() and are shared by every
     * instance.
     */
    private static int mCB = 0;
    private static int mAC = 0;
    private static int mMU = 0;
    private static int mMD = 0;
    private static int mMS = 0;
    /**
     * This is the same line doHydration sends first, so turning the LED off also sets MS back to
     * 0.
     */
    private void turnOffLED()
    {
        doQuery("MD:00,PV:0,RS:0,MS:0", false);
    }

    /**
     * Reads to the end of the stream in 8 KiB chunks. Because a chunk is much smaller than the
     * growth step, one growth per chunk is always enough. For example, 600000 bytes fill the first
     * 524288 bytes after 64 chunks, and the next chunk grows the buffer to 1048576.
     */
    protected static byte[] getBytesFromInputStream(
            InputStream is)
    {
        byte[] buffer = new byte[ONE_CLUSTER_SIZE];

        byte[] chunk = new byte[8192];
        int totalByteSize = 0;
        int length = 0;

        try
        {
            while ((length = is.read(chunk)) >= 0)
            {
                // A chunk that would run past the end makes a larger array and copies only the
                // bytes filled so far.
                if (totalByteSize + length > buffer.length)
                {
                    byte[] grown = new byte[buffer.length + ONE_CLUSTER_SIZE];
                    System.arraycopy(buffer, 0, grown, 0, totalByteSize);
                    buffer = grown;
                }
                System.arraycopy(chunk, 0, buffer, totalByteSize, length);
                totalByteSize += length;
            }
        }
        catch (Exception e)
        {
            Log.e("ERROR",e.toString(),e);
        }

        // The result is trimmed to exactly the bytes read. An empty stream gives a zero-length
        // array.
        byte[] returnByte = new byte[totalByteSize];
        System.arraycopy(buffer, 0, returnByte, 0, totalByteSize);
        // The stream is always closed here, including when the caller closes it again afterwards.
        try
        {
            is.close();
        }
        catch (Exception e)
        {
            Log.e("ERROR",e.toString(),e);
        }
        return returnByte;
    }

    /**
     * Runs until stopPreview or takeShot clears mIsPreview and hands each JPEG frame to onPreview.
     * It returns null in every case, and the connection is closed in the finally block.
     */
    private Object readPreviewStream(String url)
    {
        Object result = null;
        MultipartJpegInputStream mjis = null;

        try
        {
            // A null stream means the connection could not be opened, and the preview ends before
            // any frame arrives.
            mjis = MultipartJpegInputStream.read(url);
            if(mjis == null)
            {
                return null;
            }

            int count = 0;
            long prevTime = Calendar.getInstance().getTimeInMillis();
            long currentTimeForCount = prevTime;
            long totalTimeGab = 0;
            while (mIsPreview)
            {
                result = mjis.readMultipartJpegFrame();

                // A frame not yet complete comes back as null. The loop waits 1 ms and tries
                // again, so it keeps rechecking mIsPreview.
                if(result == null)
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        Log.e("ERROR",e.toString(),e);
                    }
                    continue;
                }

                long currentTime = Calendar.getInstance().getTimeInMillis();
                totalTimeGab += currentTime - prevTime;

                prevTime = currentTime;

                if(result instanceof byte[])
                {
                    if( ((byte[])result).length > 0 )
                    {
                        ++count;
                    }

                    // The raw bytes are kept before decoding. BitmapFactory returns null for bytes
                    // it cannot decode, so onPreview may receive null while mLastPreview still
                    // holds those bytes.
                    mLastPreview = (byte[])result;
                    Bitmap bm = BitmapFactory.decodeByteArray(mLastPreview, 0, mLastPreview.length);
                    onPreview(bm);

                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        Log.e("ERROR",e.toString(),e);
                    }
                }
                else if(result instanceof File)
                {

                }
                else if(result instanceof String)
                {

                }
            }
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The connection is closed whether the loop ended normally or by an I/O error.
            if(mjis != null)
            {
                MultipartJpegInputStream.closeConnection();
                try
                {
                    mjis.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            MultipartJpegInputStream.closeConnection();
        }

        return null;
    }

    /**
     * This is the reader over the socket input. It is held in a field so that clearSocket can
     * close it.
     */
    private BufferedReader mSocketReader = null;

    /**
     * Any of these fields may be null, so each close is guarded on its own. Closing the input
     * makes the reader's readLine throw; the reader's isCurrentSocket then waits for this to end.
     */
    private synchronized void clearSocket()
    {
        Log.i("READY", "clear SOCKET");
        try{ mSocketInput.close(); }catch (Exception e) {}
        mSocketInput = null;

        try{ mSocketReader.close(); }catch (Exception e){}
        mSocketReader = null;

        try{ mSocketAsync.cancel(true); }catch (Exception e){}
        mSocketAsync = null;

        try{ mSocket.close(); }catch (Exception e) {}
        mSocket = null;
    }

    /**
     * Synchronized with clearSocket, so a reader thread never sees the socket while clearSocket is
     * halfway through.
     */
    private synchronized boolean isCurrentSocket(Socket socket)
    {
        return socket == mSocket;
    }

    private int mPrevLenz = -1;
    /**
     * Static, so the last SSID is shared across instances. Null means the next SSID seen is only
     * recorded.
     */
    private static String mPrevAPName = null;
    /**
     * Holds the text after the random-key prefix, or null after an error reply or stopRandomKey.
     */
    private String mRandomKey = null;

    private AsyncTask mSocketAsync = null;

    /**
     * A Handler made with no arguments binds to the Looper of the constructing thread, so this
     * object has to be created on a thread that has one.
     */
    private Handler mHandler = new Handler();

    /**
     * The camera's own index is echoed, so for "00000012,…" the line written is "00000012,ACK". It
     * bypasses the queue, so an ACK never waits on the gate.
     */
    private void sendAck(String index)
    {
        doQuery("ACK", true, index);
    }

    /**
     * Cancels the periodic timer and forgets the key. The timer can be restarted only by a later
     * "FFFFFF" line.
     */
    private void stopRandomKey()
    {
        if(mRandomkeyTimer != null)
        {
            mRandomkeyTimer.cancel();
            mRandomkeyTimer = null;
        }
        mRandomKey = null;
    }

    private void getRandomKey()
    {

    }


    private Timer mRandomkeyTimer = null;



    /**
     * A value of -1 means no reading has arrived yet. The read methods set -1, poll until the
     * reader thread stores a value, and set -1 again in finally.
     */
    private int mTemperature = -1;
    private int mHuminity = -1;

    private int mBodyTemperature = -1;
    private int mBodyTemperatureArround = -1;

    /**
     * Blocks the caller for up to about 1 s. The raw words are byte-swapped, the two low bits are
     * cleared and the results are scaled linearly. Raw 0x6C5C becomes 0x5C6C = 23660, and 23660 ×
     * 175.72 / 65536 − 46.85 ≈ 16.59 degrees.
     */
    @Override
    public double[] readTemperatureAndHuminity() {
        try
        {
            mTemperature = -1;

            // This request is written directly, so the wait does not depend on queued queries or
            // the ACK gate.
            doQuery("SHT20_REQ", true);
            long startTime = Calendar.getInstance().getTimeInMillis();
            while(mTemperature == -1)
            {
                Log.v("LITE", "waiting... tem");
                // After 1000 ms the raw value becomes 0, which the formula turns into −46.85.
                if( Calendar.getInstance().getTimeInMillis() - startTime > 1000)
                {
                    mTemperature = 0;
                    break;
                }

                sleep(10);
            }

            int result = mTemperature;

            // The low byte moves up and the high byte down: 0x6C5C becomes 0x5C6C. Bits above 16
            // are dropped.
            int swap1 = (result & 0x000000FF);
            int swap2 = (result & 0x0000FF00);
            result = (swap1 << 8) + (swap2 >> 8);

            result = result & 0xfffc;
            double temperature = result * 175.72;

            temperature /= 65536;
            temperature = temperature - 46.85;

            // If no humidity arrived, the field is still -1. After the swap and mask it becomes
            // 0xFFFC = 65532, about 118.99.
            result = mHuminity;
            swap1 = (result & 0x000000FF);
            swap2 = (result & 0x0000FF00);
            result = (swap1 << 8) + (swap2 >> 8);
            result = result & 0xfffc;
            double humidity = result * 125;
            humidity /= 65536;
            humidity = humidity - 6;

            return new double[]{temperature, humidity};
        }
        finally
        {
            // Resetting in finally makes each call wait for a fresh line. The reader's SHT handler
            // only stores a value while the field is -1.
            mTemperature = -1;
            mHuminity = -1;
        }

    }

    /**
     * Blocks for up to about 1 s and answers in degrees, or with a sentinel. ±200 means the
     * ambient reading is out of range and ±300 means the object or final value is out of range,
     * the sign showing below or above.
     */
    @Override
    public double readBodyTemperature()
    {
        try
        {
            mBodyTemperature = -1;
            mBodyTemperatureArround = -1;

            // This request is queued, so the 1 s wait also covers any queued lines ahead of it and
            // the ACKs they wait for.
            doQuery("MLX90615_REQ", false);
            long startTime = Calendar.getInstance().getTimeInMillis();
            while(mBodyTemperature == -1)
            {
                Log.v("LITE", "waiting... body");
                if( Calendar.getInstance().getTimeInMillis() - startTime > 1000)
                {
                    // On timeout both raw values become 0, so the ambient value is −273.15 and the
                    // result is −200.
                    mBodyTemperature = 0;
                    mBodyTemperatureArround = 0;
                    break;
                }

                sleep(10);
            }

            Log.v("LITE", "retuern, mBodyTemperature : " + mBodyTemperature);
            int[] result = {mBodyTemperature, mBodyTemperatureArround};
            // Raw values scale to kelvin and then to Celsius. Ambient raw 15000 gives 15000 ×
            // 0.0199998 − 273.15 ≈ 26.85, and object raw 15500 gives 310 − 273.15 = 36.85.
            double ta = result[1] * (0.0199998) - 273.15;
            double t0 = result[0] * (0.02) - 273.15;
            if(ta < 10)
            {
                return -200.0d;
            }
            else if(ta > 40)
            {
                return 200.0d;
            }
            else if(t0 < -40)
            {
                return -300.0d;
            }
            else if(t0 > 41.95)
            {
                return 300.0d;
            }

            else
            {
                // With those numbers the correction is (28.75 − 26.85)/3 − (28.75 − 26.85)/8 ≈
                // 0.633 − 0.2375, so t0b ≈ 37.25 before getBodyTemperature is applied.
                double t0b = ((28.75 - ta) / 3) - ((28.75 - ta) / 8) + t0;
                double res = getBodyTemperature(t0b);

                // A result below 34.4 or above 42.2 is reported as −300 or 300, the same sentinels
                // used for the object reading.
                if(res < 34.4)
                {
                    return -300.0d;
                }
                else if(res > 42.2)
                {
                    return 300.0d;
                }
                return res;
            }
        }
        finally {
            mBodyTemperature = -1;
            mBodyTemperatureArround = -1;
        }

    }

    /**
     * Uses the same request and wait as readBodyTemperature but wider limits (ambient −40 to 85,
     * object −40 to 115) and no final mapping. It returns the corrected object temperature
     * directly.
     */
    @Override
    public double readObjectTemperature()
    {
        try
        {
            mBodyTemperature = -1;
            mBodyTemperatureArround = -1;

            doQuery("MLX90615_REQ", false);
            long startTime = Calendar.getInstance().getTimeInMillis();
            while(mBodyTemperature == -1)
            {
                Log.v("LITE", "waiting... body");
                if( Calendar.getInstance().getTimeInMillis() - startTime > 1000)
                {
                    mBodyTemperature = 0;
                    mBodyTemperatureArround = 0;
                    break;
                }

                sleep(10);
            }

            Log.v("LITE", "retuern, mBodyTemperature : " + mBodyTemperature);
            int[] result = {mBodyTemperature, mBodyTemperatureArround};

            double ta = result[1] * (0.02) - 273.15;
            double t0 = 0.0d;
            // The object scale depends on the ambient reading: 0.02 below 20 °C, 0.01995 below 28
            // °C and 0.0199 above that. Raw 15500 at an ambient of 25 °C gives 15500 × 0.01995 −
            // 273.15 ≈ 36.07.
            if(ta < 20)
            {
                t0 = result[0] * (0.02) - 273.15;
            }
            else if(ta < 28)
            {
                t0 = result[0] * (0.01995) - 273.15;
            }
            else
            {
                t0 = result[0] * (0.0199) - 273.15;
            }
            float gain = 0f;

            Log.v("TEMPER", "t0 : " + t0 + ", gain : " + gain);
            if(ta < -40)
            {
                return -200.0d;
            }
            else if(ta > 85)
            {
                return 200.0d;
            }
            else if(t0 < -40)
            {
                return -300.0d;
            }
            else if(t0 > 115)
            {
                return 300.0d;
            }

            else
            {
                // This is the same ambient correction as readBodyTemperature. With gain fixed at 0
                // it adds nothing.
                double tob = ((28.75 - ta) / 3) - ((28.75 - ta) / 8) + t0 + gain;
                return tob;
            }
        }
        finally {
            mBodyTemperature = -1;
            mBodyTemperatureArround = -1;
        }
    }

    /**
     * Interruptions are swallowed, so a polling loop simply continues until its timeout.
     */
    private void sleep(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Takes the streams on the caller's thread, then reads lines on a new thread for as long as
     * this socket lives. Each line except an ACK is acknowledged with its own index, and every
     * branch below is checked in order with contains, so the first matching text wins.
     */
    private void branchSocket(Socket socket) throws Exception
    {
        mSocketInput = socket.getInputStream();
        mSocketOutput = socket.getOutputStream();

        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // The reader is stored in the field so that clearSocket can close it and
                        // end this loop.
                        mSocketReader = new BufferedReader(new InputStreamReader(mSocketInput));

                        String str = null;
                        // readLine returns null when the peer closes the stream, which ends this
                        // thread without calling clear(); see below the loop. An exception that
                        // escapes the inner try blocks, including one thrown by a malformed line
                        // in a branch that has no try of its own, is caught below and tears down
                        // the whole connection, unless this socket is no longer the current one.
                        while ((str = mSocketReader.readLine()) != null )
                        {
                            Log.v("COC","str : " + str + ", this : " + this);
                            Log.v("←",str);
                            // Any line containing "ACK" opens the gate and wakes the queue. It is
                            // neither acknowledged nor passed to onMessageReceived.
                            if(str.contains("ACK"))
                            {
                                mIsAckReceived = true;
                                checkQueries();
                                continue;
                            }
                            else
                            {
                                // A leading NUL character is dropped, so the index split below
                                // begins at the real text. An empty line makes charAt throw.
                                if(str.charAt(0) == 0x0000)
                                {
                                    str = str.substring(1);
                                }

                                // The index is whatever comes before the first comma. For
                                // "00000012,VER:1.0" it is "00000012", which sendAck echoes back.
                                String index = str.split(",")[0];
                                Log.i("READY", "msg, con : " + str + ", index : " + index);
                                sendAck(index);
                            }

                            // Random-key lines go only to onRandomKey further down. Every other
                            // line also reaches onMessageReceived before the branches.
                            if(!str.contains("RANDOM_KEY_VALUE"))
                            {
                                onMessageReceived(str);
                            }

                            if(str.contains("FFFFFF"))
                            {
                                // The gate is opened and the numbering and queue are reset, so
                                // VERSION_REQ goes out at once as "00000001,VERSION_REQ".
                                mIsAckReceived = true;

                                mQueryNumber = 0;
                                mQueryQue.clear();
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI);

                                doQuery("VERSION_REQ", false);
                                stopRandomKey();

                                // Any earlier key timer was stopped just above. This one calls
                                // getRandomKey at once and then every 10 minutes until
                                // stopRandomKey.
                                mRandomkeyTimer = new Timer();
                                mRandomkeyTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        getRandomKey();
                                    }
                                }, 0, 10 * 60 * 1000);
                            }
                            else if(str.contains("AAAAAA"))
                            {
                                // The states from "AAAAAA" through "CLOSE_BY_CONNECT_REQ" are
                                // among those the ping loop leaves alone, so after one of them no
                                // new socket is opened on its own.
                                setConnectionState(CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED);
                                stopRandomKey();
                            }
                            else if(str.contains("BBBBBB"))
                            {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE);
                                stopRandomKey();
                            }
                            else if(str.contains("CCCCCC"))
                            {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CLEAN_BLOCK_MODE);
                                stopRandomKey();
                            }
                            else if(str.contains("CLOSE_BY_DISCONNECT_REQ"))
                            {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CONNECT_FAILED);
                                stopRandomKey();
                            }
                            else if(str.contains("CLOSE_BY_CONNECT_REQ"))
                            {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE);
                                stopRandomKey();
                            }
                            else if(str.contains("CAM_READY"))
                            {
                                // Only reported through onPreviewReady. The preview itself starts
                                // from startPreview.
                                onPreviewReady();
                            }
                            else if(str.contains("RSP_VAR:poweroff_timer"))
                            {

                            }
                            else if(str.contains("VER:"))
                            {
                                // The version is the text after the last colon, so
                                // "00000004,VER:1.0" gives "1.0".
                                String[] splits = str.split(":");
                                String version = splits[splits.length - 1];

                                // The serial request is queued before the version event fires. Its
                                // reply arrives later as an RSP_VAR or RSP_ERR line.
                                doGetVar("SERIAL");
                                onEvent("GET_VERSION", version);
                            }
                            else if(str.contains("INVALID_PACKET"))
                            {
                                onPreviewFailed();
                            }
                            else if(str.contains("MAGCAL"))
                            {
                            }
                            else if(str.contains("RSP_ERR:SERIAL"))
                            {
                                // This is checked before the RSP_VAR branch. An error reply yields
                                // fifteen zeros.
                                mSerial = "000000000000000";
                                onEvent("GET_SERIAL", mSerial);
                            }
                            else if(str.contains("RSP_VAR:SERIAL"))
                            {
                                // The serial is the last comma field, uppercased.
                                // "00000010,RSP_VAR:SERIAL,ab12" gives "AB12", and fewer than
                                // three fields leave fifteen zeros.
                                String[] splits = str.toUpperCase().split(",");

                                mSerial = "000000000000000";
                                if(splits != null && splits.length >= 3)
                                {
                                    mSerial = splits[splits.length - 1];
                                }

                                onEvent("GET_SERIAL", mSerial);
                            }
                            else if(str.contains("RANDOM_KEY_VALUE"))
                            {
                                onRandomKey(str);
                            }
                            else if(str.contains("ARH_LENSE"))
                            {
                                // The value is whatever follows "ARH_LENSE:". The digits give the
                                // LENZ_ value n − 1 ("1" → LENZ_SKIN … "7" → LENZ_TEMP). "NONE",
                                // "5" and anything else give LENZ_OPEN. While UVC is offline, the
                                // lens is always reported as NONE.
                                String[] splits = str.split("ARH_LENSE:");
                                String lenzString = splits[1];
                                Log.v("LITE-wifi","lenzString : " + lenzString + ", mPrevLenz : " + mPrevLenz);

                                int lenz = LENZ_OPEN;

                                if("NONE".equals(lenzString))
                                {
                                    lenz = LENZ_OPEN;
                                }
                                else if("1".equals(lenzString))
                                {
                                    lenz = LENZ_SKIN;
                                }
                                else if("2".equals(lenzString))
                                {
                                    lenz = LENZ_HAIR;
                                }
                                else if("3".equals(lenzString))
                                {
                                    lenz = LENZ_DENTAL;
                                }
                                else if("4".equals(lenzString))
                                {
                                    lenz = LENZ_EAR;
                                }
                                else if("6".equals(lenzString))
                                {
                                    lenz = LENZ_BODY_TEMP;
                                }
                                else if("7".equals(lenzString))
                                {
                                    lenz = LENZ_TEMP;
                                }


                                if(isUVC_CONNECTION)
                                {
                                    onLenseDetect(getLenzAdcString(lenz));
                                }
                                else
                                {
                                    mPrevLenz = -1;
                                    onLenseDetect("NONE");
                                }
                            }
                            else if(str.contains("SHT_TA"))
                            {
                                // Expects "index,SHT_TA:hex,SHT_HU:hex". A line in any other shape
                                // is logged by the inner catch and leaves the fields unchanged.
                                String[] splits = str.split(",");
                                try
                                {
                                    String temperature = splits[1].split("SHT_TA:")[1];
                                    String humidity = splits[2].split("SHT_HU:")[1];

                                    Log.v("LITE", "splits[1] : " + splits[1] + ", splits[2] : " + splits[2]);
                                    Log.v("LITE", "mTemperature : " + mTemperature + ", mHuminity : " + mHuminity + ", mBodyTemperature : " + mBodyTemperature);
                                    // Only the first value after a reset is kept, so a late or
                                    // repeated line cannot replace a reading the caller is about
                                    // to use.
                                    if(mTemperature == -1)
                                    {
                                        mTemperature = Integer.parseInt(temperature, 16);
                                    }

                                    if(mHuminity == -1)
                                    {
                                        mHuminity = Integer.parseInt(humidity, 16);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("LITE", e.toString(), e);
                                }
                                Log.v("LITE", "AFTER!, mTemperature : " + mTemperature + ", mHuminity : " + mHuminity + ", mBodyTemperature : " + mBodyTemperature);
                            }
                            else if(str.contains("MLX_TA"))
                            {
                                // Same shape with MLX_TA and MLX_TO. Unlike the SHT branch, these
                                // values are stored every time, even when no read is waiting.
                                String[] splits = str.split(",");
                                try
                                {
                                    String arroundTemperature = splits[1].split("MLX_TA:")[1];
                                    String bodyTemperature = splits[2].split("MLX_TO:")[1];

                                    Log.v("LITE", "splits[1] : " + splits[1] + ", splits[2] : " + splits[2]);
                                    mBodyTemperature = Integer.parseInt(bodyTemperature, 16);
                                    mBodyTemperatureArround = Integer.parseInt(arroundTemperature, 16);

                                    Log.v("LITE", "mTemperature : " + mTemperature + ", mHuminity : " + mHuminity + ", mBodyTemperature : " + mBodyTemperature);
                                }
                                catch (Exception e)
                                {
                                    Log.e("LITE", e.toString(), e);
                                }
                                Log.v("LITE", "AFTER!, mTemperature : " + mTemperature + ", mHuminity : " + mHuminity + ", mBodyTemperature : " + mBodyTemperature);
                            }
                            else if(str.contains("UVC:OFFLINE"))
                            {
                                Log.v("LITE-wifi","lenzString : UVC-OFFLINE");

                                // Going offline reports "NONE" at once. Later lens lines are also
                                // reported as "NONE" until "UVC:ONLINE" arrives.
                                mPrevLenz = -1;
                                onLenseDetect("NONE");
                                isUVC_CONNECTION = false;
                            }
                            else if(str.contains("UVC:ONLINE"))
                            {
                                Log.v("LITE-wifi","lenzString : UVC-ONLINE");
                                isUVC_CONNECTION = true;
                            }
                            else if(str.contains("BT:"))
                            {
                                Log.v("READY", "catch bt");
                            }
                            else if ( str.contains("AP_COUNT:"))
                            {
                                // The count after "AP_COUNT:" is only logged. The list itself is
                                // fetched over HTTP by getAPList.
                                onEvent("AP_START", null);

                                String count = str.substring( str.indexOf("AP_COUNT:") + "AP_COUNT:".length());
                                Log.v("COC","count : " + count);
                                getAPList();
                            }
                            else if( str.contains("APINFO_RSP"))
                            {
                                // The SSID is the text between "SSID:" and ",MAC".
                                // "…SSID:home,MAC:…" gives "home", and a line without ",MAC"
                                // throws.
                                String ssid = str.substring(str.indexOf("SSID:") + "SSID:".length(), str.indexOf(",MAC"));
                                onEvent("AP_CONNECTED", ssid);
                            }
                            else
                            {
                                try
                                {
                                    // Only lines with exactly six comma fields are handled. Each
                                    // value is the text after the first colon of its field, so
                                    // field names are not checked.
                                    String[] splits = str.split(",");
                                    // index, mCB, mAC, mMU, mMD, mMS
                                    if( splits.length == 6 )
                                    {
                                        mSendQueryMaps.remove(splits[0]);
                                        // The counter follows the camera's index, so the next
                                        // local query is numbered one above it.
                                        mQueryNumber = Integer.parseInt(splits[0]);
                                        int cb = Integer.parseInt(splits[1].split((":"))[1]);
                                        int ac = Integer.parseInt(splits[2].split((":"))[1]);
                                        int mu = Integer.parseInt(splits[3].split((":"))[1]);
                                        int md = Integer.parseInt(splits[4].split((":"))[1]);
                                        int ms = Integer.parseInt(splits[5].split((":"))[1]);

                                        // Each of the four keys fires only on a change: 0 reports
                                        // key up and 1 reports key down. Other values are stored
                                        // without an event.
                                        if(cb != mCB)
                                        {
                                            mCB = cb;
                                            switch (mCB)
                                            {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                            }
                                        }

                                        if(ac != mAC)
                                        {
                                            mAC = ac;
                                            switch (mAC)
                                            {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                            }
                                        }

                                        if(mu != mMU)
                                        {
                                            mMU = mu;
                                            switch (mMU)
                                            {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                            }
                                        }

                                        if(md != mMD)
                                        {
                                            mMD = md;
                                            switch (mMD)
                                            {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                            }
                                        }

                                        // The MS value drives hydration. The first change after
                                        // doHydration is the start of a measurement, and the next
                                        // one is its end.
                                        if(ms != mMS)
                                        {
                                            if(mIsIdleMoisture)
                                            {
                                                // 아이들 상태에서 신호가 왔기때문에 수분측정 시작
                                                startHydrationCancelTimer(10 * 1000);

                                                // The first MS value is kept as the baseline for the
                                                // end calculation. The reader thread then pauses 100
                                                // ms and queues MS:1.
                                                mMS = ms;
                                                mIsIdleMoisture = false;
                                                onHydrationIdle();

                                                Thread.sleep(100);
                                                doQuery("MD:00,PV:0,RS:0,MS:1", false);
                                            }
                                            else
                                            {
                                                startHydrationCancelTimer(-1);

                                                // moist 측정 끝, ms를 지수함수로 변경
                                                double percent = (mMS / 1000 - ms / 1000) * 1.6875;

                                                // Both values are divided by 1000 as integers before
                                                // the difference. With mMS 5000 and ms 3000, percent
                                                // = 2 × 1.6875 = 3.375, giving left ≈ 7.22 and right
                                                // ≈ 8.16, which round to 15.
                                                double left = 3.7 * Math.pow(percent, 0.55);
                                                double right = 3.2 * Math.pow(percent, 0.77);

                                                percent = left + right;
                                                percent = Math.round(percent);

                                                // The result is clamped to 1–100. A negative
                                                // difference makes Math.pow return NaN, Math.round
                                                // turns NaN into 0, and the clamp lifts that to 1.
                                                int hvalue = (int)Math.max(1, Math.min(percent, 100));
                                                // Scales by the user age. At age 10 the factor is
                                                // 1.5 × 0.85, so 15 gives (int)19.125 = 19.
                                                int evalue = (int)(hvalue * ( (170 - mUserAge * 2) / 100d ) * 0.85);

                                                onHydration(hvalue, evalue);

                                                // Resets for the next measurement, so the next MS
                                                // change counts as a start again.
                                                mIsIdleMoisture = true;
                                                mMS = 0;
                                            }

                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Parse errors in status lines are logged and the loop goes on
                                    // to the next line.
                                    Log.e("ERROR",e.toString(),e);
                                    Log.e("COC",e.toString(), e);
                                }
                            }
                        }

                        // The camera closed the socket without a CLOSE_BY line first: the
                        // DISCONNECTED state makes the ping loop open a new one.
                        if(isCurrentSocket(socket) && getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI)
                        {
                            setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                        }
                    }
                    catch (Exception e)
                    {
                        // Reached on socket errors and on parse errors outside the inner try
                        // blocks. clear() stops the ping loop and resets the queue and state, so
                        // tryConnect has to be called again to reconnect. clear() is skipped when
                        // this socket is no longer the current one, as when clear() or makeSocket
                        // closed it.
                        Log.e("ERROR",e.toString(),e);
                        Log.e("COC", e.toString(), e);
                        Log.v("COC", "try reconnect!!");
                        setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                        if(isCurrentSocket(socket))
                        {
                            clear();
                        }
                    }
                }
            });
        // The reader is not joined or kept in a field. It ends when readLine returns null or
        // throws, which is what closing the socket causes.
        thread.start();
    }

    /**
     * The device name is saved in the app's shared preferences. Writing null for a key has the
     * same effect as removing it, which is what clear() relies on.
     */
    private void setWifiDirectDevice(WifiP2pDevice device)
    {
        Log.v("DIRECT", "setWifiDirectDevice, device : " + device + ", mApplicationContext : " + mApplicationContext);
        if(mApplicationContext == null)
        {
            return;
        }

        if(device == null)
        {
            setString(mApplicationContext, "CONNECTED_WIFI_DIRECT_DEVICE_NAME", null);
        }
        else
        {
            setString(mApplicationContext, "CONNECTED_WIFI_DIRECT_DEVICE_NAME", device.deviceName);
        }
    }

    /**
     * Returns null when no name is stored.
     */
    private String getWifiDirectDevice()
    {
        return getString(mApplicationContext, "CONNECTED_WIFI_DIRECT_DEVICE_NAME", null);
    }

    /**
     * Same lookup as getWifiName without the log line.
     */
    private String getNormalWifiName()
    {
        WifiManager wm = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        if(wm != null && wm.isWifiEnabled() == true)
        {
            WifiInfo conInfo = wm.getConnectionInfo();
            if(conInfo.getLinkSpeed() > 0)
            {
                return conInfo.getSSID();
            }
        }
        return null;
    }
    /**
     * Returns the SSID only while Wi-Fi is on and the link speed is positive. The ping loop treats
     * null as not connected.
     */
    private String getWifiName()
    {
        WifiManager wm = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        if(wm != null && wm.isWifiEnabled() == true)
        {
            WifiInfo conInfo = wm.getConnectionInfo();
            Log.v("DIRECT","conInfo : " + conInfo);
            if(conInfo.getLinkSpeed() > 0)
            {
                return conInfo.getSSID();
            }
        }
        return null;
    }

    /**
     * The ping loop notices the null field at the start of its next pass.
     */
    private void clearPing()
    {
        mCameraPingThread = null;
    }

    /**
     * Both helpers use the same private preferences file, so values written by one are read by the
     * other.
     */
    private static String getString(Context context, String key, String defValue)
    {
        SharedPreferences pref = context.getSharedPreferences("ARAM_SDK_PREFERENCE", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    /**
     * The key is removed before the new value is put, and the change is written synchronously by
     * commit.
     */
    private static void setString(Context context, String key, String value)
    {
        SharedPreferences pref = context.getSharedPreferences("ARAM_SDK_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.putString(key, value);
        edit.commit();
        edit.apply();
    }


    /**
     * Error replies clear the key. Any other line is cut after a fixed 26-character prefix that
     * assumes an 8-digit index, so "00000003,RANDOM_KEY_VALUE:abcd" gives "abcd".
     */
    private void onRandomKey(String randomKey)
    {
        if(randomKey.contains("SERIAL_NOT_EXIST"))
        {

            mRandomKey = null;
        }
        else if(randomKey.contains("INVALID_KEY"))
        {

            mRandomKey = null;
        }
        else
        {

            mRandomKey = randomKey.substring("00000000,RANDOM_KEY_VALUE:".length());
        }
    }

    /**
     * Entries keyed by index are removed when a status line arrives with that index.
     */
    private HashMap<String, String> mSendQueryMaps = new HashMap<String, String>();

    /**
     * Queues five copies, and each is sent only after the ACK for the one before it.
     */
    @Override
    public void turnOnDecoLED()
    {
        for(int i = 0 ; i < 5 ; ++ i)
        {
            doQuery("DECO_LED_CONTROL:1", false);
        }

    }

    @Override
    public void turnOffDecoLED()
    {
        for(int i = 0 ; i < 5 ; ++ i)
        {
            doQuery("DECO_LED_CONTROL:0", false);
        }
    }

    /**
     * Non-null while a fetch runs. getAPList returns at once then, so only one fetch runs at a
     * time.
     */
    private AsyncTask mApListTask = null;
    /**
     * Fetches aplist.txt from the camera's web server on the default HTTP port and parses it off
     * the main thread. "AP_LIST" is then sent on the main thread with the list, or with null if
     * the fetch or the parse threw.
     */
    @Override
    public void getAPList()
    {
        if(mApListTask != null)
        {
            return;
        }

        mApListTask = new AsyncTask<Object, Object, ArrayList<ApInfo>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected ArrayList<ApInfo> doInBackground(Object... objects) {
                try
                {
                    URL url = new URL("http://" + DOMAIN + "/aplist.txt");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    InputStream is = conn.getInputStream();
                    byte[] bytes = getBytesFromInputStream(is);
                    String result = new String(bytes);
                    Log.v("AP", "result : " + result);
                    return parseApList(result);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<ApInfo> apInfos)
            {
                // The field is cleared before the event, so a listener may start a new fetch from
                // inside it.
                mApListTask = null;
                onEvent("AP_LIST", apInfos);
            }


            private final String KEY_CELL = "Cell";
            private final String KEY_SSID = "ESSID:";
            private final String KEY_SIGNAL = "Signal:";
            private final String KEY_QUALITY = "Quality:";
            private final String KEY_ENCRYPTION = "Encryption:";

            // Parses scan output line by line with all spaces removed, so SSIDs lose their spaces.
            // A "Cell" line starts an entry and the "Encryption:" line adds it to the list. A line
            // before the first "Cell" throws, which makes the whole fetch yield null.
            private ArrayList<ApInfo> parseApList(String str)
            {
                ArrayList<ApInfo> apInfoList = new ArrayList<ApInfo>();

                if(TextUtils.isEmpty(str))
                {
                    return apInfoList;
                }

                StringTokenizer strToken = new StringTokenizer(str, "\n");
                String token;
                ApInfo apInfo = null;

                while(strToken.hasMoreTokens())
                {
                    token = strToken.nextToken();
                    token = token.replaceAll(" ","");
                    Log.v("AP", "token:"+token);
                    if(token.startsWith(KEY_CELL))
                    {
                        apInfo = new ApInfo();
                    }
                    else if(token.startsWith(KEY_SSID))
                    {
                        String ssid = token.substring(KEY_SSID.length());
                        // The SSID has its double quotes removed.
                        apInfo.setSsid(ssid.replaceAll("\\\"",""));
                    }
                    else if(token.startsWith(KEY_ENCRYPTION))
                    {
                        String encryption = token.substring(KEY_ENCRYPTION.length());

                        // "wpa2" is tested before "wpa", because any text containing "wpa2" also
                        // contains "wpa".
                        if(encryption.toLowerCase().contains("wpa2"))
                        {
                            encryption = "psk2";
                        }
                        else if(encryption.toLowerCase().contains("wpa"))
                        {
                            encryption = "psk";
                        }
                        else if(encryption.toLowerCase().contains("wep"))
                        {
                            encryption = "wep";
                        }
                        else
                        {
                            encryption = "none";
                        }

                        apInfo.setEncryption(encryption);

                        // The entry is added when its encryption line is read. "unknown" and SSIDs
                        // with characters outside the allowed set are skipped.
                        if(!apInfo.getSsid().equals("unknown") && isValidSsid(apInfo.getSsid()))
                        {
                            apInfoList.add(apInfo);
                        }
                    }
                    else if(token.startsWith(KEY_SIGNAL))
                    {
                        // The quality is the text after the last "Quality:" with "/70" removed.
                        // The list holds the same object, so a signal line after the encryption
                        // line still updates the listed entry.
                        String quality = token.substring(token.lastIndexOf(KEY_QUALITY) + KEY_QUALITY.length());
                        apInfo.setSignalQuality(quality.replaceAll("/70", ""));
                    }
                }

                for(ApInfo info : apInfoList)
                {
                    Log.v("AP", "info : " + info.toString());
                }

                return apInfoList;
            }


            // Allows only ASCII letters, digits and the listed punctuation. The pattern ends with
            // *, so an empty SSID also passes.
            private boolean isValidSsid(String str)
            {
                Pattern p = Pattern.compile("^[a-zA-Z0-9\\^\\(\\)\\{\\}\\[\\].,!#$%&@%*+/=?_`{|}~-]*$");
                return p.matcher(str).matches();
            }
        };

        mApListTask.execute(new Object());
    }



}
