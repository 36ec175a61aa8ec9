/*
 * Drives a UVC camera attached over USB and carries small device commands through its camera
 * controls: readI2C sets roll and pan/tilt and returns the zoom value, and every sensor, LED, key,
 * memory and register operation here is built on it. When a device connects, onConnect opens the
 * camera on EXECUTER, then a helper thread runs initDevice, which downloads checksum-verified
 * calibration files into a per-device folder under mSaveParentFolder, and starts a 30 ms timer
 * that polls keys and the lens reading. Preview, shots, LED selection and register upload read
 * that folder back through mFolderName and mLastNumber. Multi-step sequences set mIsKeyLocked so
 * timer ticks skip, and readI2C is synchronized so single transactions never interleave.
 */
package com.talvatia.lite.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Results leave through callbacks such as onPreview, onShot, onKey, onLenseDetect, onHydration and
 * onUsbConnectionEvent. Most public methods block their caller on device delays, from a few
 * milliseconds up to the 500 ms pause in turnOffLED, so a caller on the UI thread stalls for that
 * long; only takeShot's compression is posted to mHandler.
 */
public class UsbCamera extends ACamera {

    private final static boolean DEBUG = true;

    private final static String TAG = "UsbCamera";

    private static final int CORE_POOL_SIZE = 1;  // initial/minimum threads
    private static final int MAX_POOL_SIZE = 4;  // maximum threads
    private static final int KEEP_ALIVE_TIME = 10;  // time periods while keep the idle thread

    /**
     * Shared by every instance; here it runs onConnect's camera-open task. Because the work queue
     * is unbounded, ThreadPoolExecutor never starts threads beyond the core size, so queued opens
     * run one at a time on a single thread.
     */
    protected static final ThreadPoolExecutor EXECUTER
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private USBMonitor mUSBMonitor;
    /**
     * The one open camera and the channel for every readI2C. It stays null until onConnect's
     * executor task assigns it and returns to null in onDisconnect and clear; readI2C then fails
     * and returns -1, and the key timer's tick returns early.
     */
    private UVCCamera mLeftCamera;

    /**
     * Last lens number confirmed by the key timer, or -1 when none is known. onDisconnect resets
     * it to -1 so the next confirmed lens is reported even if it matches the old one; sendCamMode
     * uses it to pick the LENC file.
     */
    private int mPrevLenz = -1;

    //조도를 읽어서 다음의 ADC Value로 렌즈의 종류를 판별한다.
    private final static int[][] LENZ_ADC_SET = {
            {0, 212},       // 0
            {213, 670},     // 1
            {671, 1157},    // 2
            {1158, 1680},      // 3
            {1681, 2153},   // 4
            {2154, 2542},   // 5
            {2543, 2899},   // 6
            {2900, 4095}
    };

    /**
     * Multiplier applied to memory addresses, register addresses and data before they are passed
     * as pan or tilt. Address 0x50 becomes 80 * 3600 = 288,000 and data 0x3f becomes 226,800;
     * readings come back unscaled through the zoom value.
     */
    private final static int PAN_TILT_SCALE = 3600;

    /**
     * Sized to match the 640 x 480 preview requested in onConnect; mLastBitmap takes these
     * dimensions, so a frame buffer smaller than the bitmap makes copyPixelsFromBuffer throw,
     * which onFrame catches and logs.
     */
    final Rect bitmapRect = new Rect(0, 0, 640, 480);
    AsyncTask<ByteBuffer, Object, Bitmap> mDecodeTask = null;
    private Bitmap mLastShotBitmap = null;
    private long mTimeCheck = 0;
    /**
     * Progress step passed to onUsbConnectionEvent while calibration data downloads. It is static,
     * so every instance shares it; getUsbData resets it to 1 and each completed stage increments
     * it.
     */
    private static int mUsbCheckCount = 1;
    private String mFolderName = null;

    private InputStream mSocketInput = null;
    private OutputStream mSocketOutput = null;
    private Context mContext = null;
    /**
     * Static, so the folder from the most recent constructor applies to every instance.
     * Calibration folders are created beneath it and read back by sendCamMode, writeCamReg and
     * turnLED.
     */
    private static String mSaveParentFolder = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread that has one, and takeShot's runnable runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private Bitmap mLastBitmap = null;
    private byte[] mLastPreview = new byte[460800];
    private ArrayList<String> mQueryQue = new ArrayList<String>();
    public static final boolean USE_CAM_MODE_ASSETS = false;
    private int mMS = 0;

    /**
     * Registers a per-frame callback that copies each frame into one reused bitmap and hands it to
     * onPreview while previewing. With no camera open it does nothing, so it has effect only after
     * onConnect has set mLeftCamera.
     */
    private void setCameraFrameCallback() {
        if (mLeftCamera == null)
            return;

        mLeftCamera.setFrameCallback(new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                Log.v("SUR", "frame : " + frame);

                // The bitmap is created on the first frame and reused for every later one, so
                // onPreview receives the same object each time and its pixels are overwritten by
                // the next frame; takeShot compresses whatever it holds last.
                if(mLastBitmap == null)
                    mLastBitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(),
                        Bitmap.Config.ARGB_8888);

                try {
                    // Frames that arrive while mIsPreview is false are dropped, which keeps the
                    // last previewed frame intact for takeShot.
                    if(mIsPreview) {
                    mLastBitmap.copyPixelsFromBuffer(frame);
                    onPreview(mLastBitmap);
                    }
                } catch (Exception e) {
                    Log.e("SURFACE", e.toString(), e);
                }
            }
        }, 3);
    }

    /**
     * Locks out key polling, sends the camera sensor sleep command, waits 100 ms, then unlocks and
     * runs the calibration download. It returns getUsbData's result; an interrupted sleep returns
     * false. Called from onConnect's helper thread after its 2 s delay.
     */
    public boolean initDevice() {
        mIsKeyLocked = true;
        try {
            readI2C(ROLL.CAMERA_SENSOR_SLEEP, PAN.CAMERA_SENSOR_SLEEP, TILT.CAMERA_SENSOR_SLEEP);
            Thread.sleep(100);

            mIsKeyLocked = false;

            return getUsbData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the serial number and the date and time fields from device memory, checking each
     * against a stored 16-bit checksum, and builds the folder name from them. If that folder
     * already exists the download is skipped, so a device is read in full only once per name.
     * Progress goes out through onUsbConnectionEvent: -1 at the start, increasing step numbers
     * during a download, -2 at the end. Any exception returns false.
     */
    private boolean getUsbData() {
        try {
            Log.v(TAG, "getUsbData, 1");

            //일단 USB로 연결되었다고 먼저 알린다.
            mUsbCheckCount = 1;
            // The -1 step precedes any memory read, and mUsbCheckCount restarts at 1 so the
            // download steps of this connection number from 1.
            onUsbConnectionEvent(-1);

            Log.v(TAG, "getUsbData, 2");

            int failCount = 0;
            int checksum_serial = 0;
            int cmpChecksum_serial = -1;
            String serial = null;

            // Up to three attempts, each rereading both the checksum and the serial; three
            // mismatches return false before anything is written.
            while (failCount < 3) {
                Log.v(TAG, "getUsbData, 3, failCount : " + failCount);


                //시리얼번호를 읽는다.
                checksum_serial = getUsbInt(0x7ff6, 2);
                serial = getUsbASCIIString(0x40, 16);
                Log.v(TAG, "serial : " + serial);

                // The checksum is the sum of the serial's character codes kept to 16 bits: "AB"
                // gives 65 + 66 = 131, compared with the two bytes at 0x7ff6 read high byte first.
                // Zero bytes were already dropped by getUsbASCIIString, which leaves the sum
                // unchanged.
                cmpChecksum_serial = 0;
                if (serial != null) {
                    for (int loop = 0; loop < serial.length(); loop++) {
                        cmpChecksum_serial += serial.charAt(loop);
                    }
                }

                cmpChecksum_serial &= 0xffff;

                Log.v(TAG, "checksum, checksum : " + checksum_serial + ", cmpChecksum_serial : " + cmpChecksum_serial);

                if (cmpChecksum_serial == checksum_serial)
                    break;

                failCount++;
            }

            if (failCount >= 3)
                return false;

            String updateDate = null;
            String updateTime = null;
            int checksum_info = -1;
            int cmpChecksum_info = -1;

            failCount = 0;
            // Unlike the serial loop, the stored info checksum is read once, and only the date and
            // time fields are reread on each attempt.
            checksum_info = getUsbInt(0x7ff8, 2);

            while (failCount < 3) {
                Log.v(TAG, "getUsbData, 4, failCount : " + failCount);

                cmpChecksum_info = 0;

                updateDate = getUsbASCIIString(0x20, 8);
                updateTime = getUsbASCIIString(0x28, 8);
                // Only the first six characters of the time field count toward the checksum and
                // the folder name; a field shorter than six characters throws, and the outer catch
                // returns false.
                updateTime = updateTime.substring(0, 6);
                Log.v(TAG, "updateDate : " + updateDate + ", updateTime : " + updateTime);
                String[] compareString = new String[]{updateDate, updateTime};
                for (String string : compareString) {
                    for (int loop = 0; loop < string.length(); loop++) {
                        cmpChecksum_info += string.charAt(loop);
                    }
                }

                cmpChecksum_info &= 0xffff;

                Log.v(TAG, "checksum, info : " + checksum_info + ", cmpChecksum_info : " + cmpChecksum_info);

                if (cmpChecksum_info == checksum_info)
                    break;

                failCount++;
            }

            // The folder name serves as a cache key: a device with the same serial, date and time
            // reuses a folder downloaded earlier, and only a missing folder triggers the full read
            // below.
            File parent = new File(mSaveParentFolder);
            mFolderName = getUsbFolderName(serial, updateDate, updateTime);
            File folder = new File(parent, mFolderName);

            //폴더가 없으면 USB 데이터 읽어야 한다.
            if(!folder.exists()) {
                onUsbConnectionEvent(mUsbCheckCount);
                mUsbCheckCount++;

                // Downloads go into a fresh "temp" folder, cleared first, and are renamed into
                // place only after both stages pass, so a failed read does not leave a folder
                // under the final name. On failure temp is deleted and false is returned.
                File temp = new File(parent, "temp");
                if (temp.exists())
                    Utils.deleteDir(temp, true);
                boolean tempMake = temp.mkdirs();
                Log.v(TAG, "temp : " + temp.toString() + ", tempMake : " + tempMake);

                boolean innerResult = getUsbDataInner(temp);
                Log.v(TAG, "checksum, innerResult : " + innerResult);

                if (!innerResult) {
                    Utils.deleteDir(temp, true);
                    return false;
                }

                onUsbConnectionEvent(mUsbCheckCount);
                mUsbCheckCount++;

                Log.v(TAG, "checksum, temp : " + temp.toString() + ", folder : " + folder.toString());
                temp.renameTo(folder);
            }

            onUsbConnectionEvent(-2);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the two download stages in order, each up to three times: the camera register records,
     * then the LENC, mode and LED tables. A retry rewrites the same file names in root,
     * overwriting the previous attempt. Each stage that passes reports one more progress step;
     * three failures of either stage return false without running the rest.
     */
    private boolean getUsbDataInner(File root) {
        //카메라 레지스터 데이터

        //총 3번 시도한다.
        int failCount = 0;
        while(true) {
            if(!saveCamReg(root)) {
                failCount++;
                Log.v(TAG, "checksum, saveCamReg failed, failCount : " + failCount);

                if(failCount == 3)
                    return false;
            } else {
                onUsbConnectionEvent(mUsbCheckCount);
                mUsbCheckCount++;

                break;
            }
        }

        failCount = 0;
        while(true) {
            if(!saveLenc(root)) {
                failCount++;

                Log.v(TAG, "checksum, saveLenc failed, failCount : " + failCount);

                if(failCount == 3)
                    return false;
            } else {
                onUsbConnectionEvent(mUsbCheckCount);
                mUsbCheckCount++;

                break;
            }
        }

        return true;
    }


    /**
     * Reads the camera register records and writes one JSON file per record into root, then
     * compares a 16-bit sum with the stored checksum at 0x7FFA. Files are written before the
     * checksum is known, so a failed attempt can leave files behind; getUsbData deletes the whole
     * temp folder when the stage finally fails.
     */
    private boolean saveCamReg(File root) {
        try {
            int checksum = getUsbInt(0x7FFA, 2);
            int cmpChecksum = 0;
            int camSize = getUsbInt(0x50, 1);
            // A count byte of 0xff fails the stage at once, before any record is read.
            if (camSize == 0xff)
                return false;

            // The checksum covers the count byte and all sixteen bytes of every record, including
            // the index byte and records whose index is 0xff.
            cmpChecksum += camSize;
            int margin = 16;
            for (int loop = 0; loop < camSize; loop++) {
                // Records are 16 bytes apiece from 0x60, so record 2 starts at 0x60 + 32 = 0x80.
                int startAddress = 0x60 + (margin * loop);
                int[] array = getUsbIntArray(startAddress, margin);
                for (int value : array) {
                    cmpChecksum += value;
                }

                int index = array[0];
                // Byte 0 of a record names its file, cam_reg_NN in two decimal digits (index 5
                // gives cam_reg_05); bytes 1 to 15 go into the JSON array, of which writeCamReg
                // uses the first twelve. A write error is logged and that record skipped without
                // failing the stage.
                if (index != 0xff) {
                    try {
                        File indexFile = new File(root, String.format("cam_reg_%02d", index));
                        FileOutputStream fos = new FileOutputStream(indexFile);
                        JSONArray jarray = new JSONArray();
                        for (int regloop = 1; regloop < array.length; regloop++) {
                            jarray.put(array[regloop]);
                        }
                        fos.write(jarray.toString().getBytes());
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            cmpChecksum &= 0xffff;

            Log.v(TAG, "checksum, saveCamReg, checksum : " + checksum + ", cmpChecksum : " + cmpChecksum + ", cmpChecksum != checksum : " + (cmpChecksum != checksum));

            if (cmpChecksum != checksum)
                return false;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads three tables in one checksummed pass: six LENC tables of 29 bytes, the mode
     * register lists and the LED strength list, each written as a text file in root. Every byte
     * read, including the two count bytes, feeds one 16-bit sum compared at the end with the
     * stored checksum at 0x7ffc. A count byte of 0xff for the mode or LED table fails the stage,
     * and so does any exception.
     */
    private boolean saveLenc(File root) {
        try {
            // Progress steps are counted on a copy and written back to mUsbCheckCount only when
            // the checksum passes, so an attempt that getUsbDataInner retries starts numbering
            // from the same step again.
            int usbCheckCount = mUsbCheckCount;

            ///LENC
            int checksum = getUsbInt(0x7ffc, 2);
            int cmpChecksum = 0;

            // Twenty-nine register addresses, 0x5100 to 0x511c; entry i is paired with the byte at
            // base + i of each LENC table.
            final int[] LENC_ADDRESS = new int[]{
                    0x5100,
                    0x5101,
                    0x5102,
                    0x5103,
                    0x5104,
                    0x5105,
                    0x5106,
                    0x5107,
                    0x5108,
                    0x5109,
                    0x510a,
                    0x510b,
                    0x510c,
                    0x510d,
                    0x510e,
                    0x510f,
                    0x5110,
                    0x5111,
                    0x5112,
                    0x5113,
                    0x5114,
                    0x5115,
                    0x5116,
                    0x5117,
                    0x5118,
                    0x5119,
                    0x511a,
                    0x511b,
                    0x511c};

            // Table bases lie 0x1d = 29 bytes apart, so the six tables are contiguous from 0x300
            // to 0x3ad. Each key names the output file, arh_ov7676_lenc_<key>.reg, which
            // sendCamMode later looks up by lens string and light suffix.
            HashMap<String, Integer> lencMap = new HashMap<String, Integer>();
            lencMap.put("SKIN_nl", 0x0300);
            lencMap.put("SKIN_pl", 0x031d);
            lencMap.put("SKIN_uv", 0x033a);
            lencMap.put("S1_nl",   0x0357);
            lencMap.put("DENTAL_nl", 0x0374);
            lencMap.put("DENTAL_uv", 0x0391);

            Log.v(TAG, "saveLenc 1");

            // HashMap iteration order is unspecified, but each key writes its own file and the
            // checksum is a plain sum, so the order does not change the result.
            Set<String> keys = lencMap.keySet();
            Iterator<String> it = keys.iterator();

            int readValue = 0;
            int pan = 0;

            onUsbConnectionEvent(usbCheckCount);
            Log.v(TAG, "saveLenc 2");
            usbCheckCount++;

            int it_cnt = 0;
            while (it.hasNext()) {
                Log.v(TAG, "saveLenc loop");
                String key = it.next();
                File lencFile = new File(root, "arh_ov7676_lenc_" + key + ".reg");
                FileOutputStream fos = new FileOutputStream(lencFile);
                int panStart = lencMap.get(key);
                String str = null;
                for (int loop = 0; loop < LENC_ADDRESS.length; loop++) {
                    pan = panStart + loop;
                    readValue = getUsbInt(pan, 1);
                    cmpChecksum += readValue;

                    // Example: in the SKIN_pl table, loop 2 reads address 0x031f and, for a byte
                    // 0x3f, writes "60 5102 3f"; %02x prints the four-digit address in full
                    // because the width is only a minimum.
                    str = String.format("60 %02x %02x\r\n", LENC_ADDRESS[loop], readValue);
                    fos.write(str.getBytes());
                    fos.flush();

                }
                fos.close();

                it_cnt++;
            }

            Log.v(TAG, "saveLenc 3");
            onUsbConnectionEvent(usbCheckCount);
            usbCheckCount++;

            Log.v(TAG, "checksum, saveLenc, middle, cmpChecksum : " + cmpChecksum);

            ///MODE
            int fileCount = getUsbInt(0x400, 1);
            if (fileCount == 0xff)
                return false;

            cmpChecksum += fileCount;

            int mode = 0;
            int size = 0;

            int pan_address = 0;

            int reg_address_1 = 0;
            int reg_address_2 = 0;
            int reg_data = 0;

            for (int loop = 0; loop < fileCount; loop++) {
                onUsbConnectionEvent(usbCheckCount);
                usbCheckCount++;

                // Block layout: byte 0 is the mode number, byte 1 the register count n, then n
                // address pairs from offset 2, then n data bytes right after the pairs. For loop 1
                // with n = 3 the block starts at 0x481, the pairs span 0x483 to 0x488 and the data
                // 0x489 to 0x48b.
                pan_address = 0x0401 + (128 * loop);
                mode = getUsbInt(pan_address, 1);
                size = getUsbInt(pan_address + 1, 1);

                cmpChecksum += mode;
                cmpChecksum += size;

                // The file name uses the mode number read from the block, not the loop index, so
                // mode 7 writes arh_ov7676_mode07_class1.reg, the name sendCamMode builds from
                // mLastNumber; two blocks with the same mode number write the same file, and the
                // later one wins.
                File modeFile = new File(root, String.format("arh_ov7676_mode%02d_class1.reg", mode));
                FileOutputStream fos = new FileOutputStream(modeFile);

                for (int modeLoop = 0; modeLoop < size; modeLoop++) {

                    pan_address = 0x0403 + (128 * loop) + (modeLoop * 2);
                    reg_address_1 = getUsbInt(pan_address, 1);
                    reg_address_2 = getUsbInt(pan_address + 1, 1);

                    pan_address = 0x0403 + (128 * loop) + (size * 2);
                    reg_data = getUsbInt(pan_address + modeLoop, 1);

                    cmpChecksum += reg_address_1;
                    cmpChecksum += reg_address_2;
                    cmpChecksum += reg_data;

                    // Address bytes 0x51 and 0x00 with data 0x3f give "60 5100 3f", the line shape
                    // sendRegister(BufferedReader) parses.
                    fos.write(String.format("60 %02x%02x %02x\r\n", reg_address_1, reg_address_2, reg_data).getBytes());

                    //첫 레지스터 다음에 sync data를 넣어줍니다.
                    if (modeLoop == 0) {
                        if (mode >= 50)
                            fos.write("60 12 18\r\n".getBytes());
                        else
                            fos.write("60 12 19\r\n".getBytes());
                    }

                    fos.flush();
                }
                fos.close();
            }

            onUsbConnectionEvent(usbCheckCount);
            usbCheckCount++;

            ///LED
            fileCount = getUsbInt(0x2001, 1);
            if (fileCount == 0xff)
                return false;
            cmpChecksum += fileCount;

            mode = 0;
            pan_address = 0;
            int strengthValue = 0;
            int strengthLED = 0;
            File modeFile = new File(root, "arh_led_strength.txt");
            FileOutputStream fos = new FileOutputStream(modeFile);
            for (int loop = 0; loop < fileCount; loop++) {
                sleep(10);

                pan_address = 0x2002 + (3 * loop);
                mode = getUsbInt(pan_address, 1);
                Log.v(TAG, "LED, mode : " + mode);
                strengthValue = getUsbInt(pan_address + 1, 1);
                strengthLED = getUsbInt(pan_address + 2, 1);

                cmpChecksum += mode;
                cmpChecksum += strengthValue;
                cmpChecksum += strengthLED;

                String str = "";
                // Codes 1 to 5 map to a two-letter tag; any other code leaves the tag empty, and
                // the line then ends with a space before the line break.
                switch (strengthLED) {
                    case 1:
                        str = "nl";
                        break;
                    case 2:
                        str = "pl";
                        break;
                    case 3:
                        str = "np";
                        break;
                    case 4:
                        str = "uv";
                        break;
                    case 5:
                        str = "wr";
                        break;
                }

                // Mode 7, strength 120 and code 4 write "07 120 uv". turnLED reads this file back,
                // matching the first field as an integer against its LED number and taking the
                // second as brightness.
                fos.write(String.format("%02d %d %s\r\n", mode, strengthValue, str).getBytes());
                fos.flush();
            }
            fos.close();

            onUsbConnectionEvent(usbCheckCount);
            usbCheckCount++;

            cmpChecksum &= 0xffff;
            Log.v(TAG, "checksum, saveLenc, checksum : " + checksum + ", cmpChecksum : cmpChecksum : " + cmpChecksum);

            if (cmpChecksum != checksum)
                return false;

            //성공하면 usb check count 를 돌려준다.
            mUsbCheckCount = usbCheckCount;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads size consecutive bytes from startAddress, one readI2C per byte, with each address
     * multiplied by PAN_TILT_SCALE. The key lock is held for the whole read, so key-timer ticks
     * that start during it skip.
     */
    private int getUsbInt(int startAddress, int size) {
        int roll = 0x28a1;
        int tilt = TILT.READ_KEY_INPUT;

        int pan = 0;

        int value = 0;
        mIsKeyLocked = true;

        for (int i = 0; i < size; i++) {
            pan = startAddress + i;
            // Each memory address is scaled into pan, so 0x7ff6 becomes 32,758 * 3600 =
            // 117,928,800, still within int range; tilt stays 0 because TILT.READ_KEY_INPUT is 0.
            int val = readI2C(roll, pan * PAN_TILT_SCALE, tilt * PAN_TILT_SCALE);

            // Bytes assemble high byte first for the sizes used here, 1 and 2: reading 0x12 then
            // 0x34 gives (0x12 << 8) + 0x34 = 0x1234.
            value <<= (8 * i);
            value += val;
        }
        mIsKeyLocked = false;

        return value;
    }

    /**
     * Same addressing and key lock as getUsbInt, but each byte keeps its own slot instead of being
     * combined; a failed read leaves -1 in that slot.
     */
    private int[] getUsbIntArray(int startAddress, int size) {
        int roll = 0x28a1;
        int tilt = TILT.READ_KEY_INPUT;

        int pan = 0;

        int[] value = new int[size];
        mIsKeyLocked = true;

        int val = 0;

        for (int i = 0; i < size; i++) {
            pan = startAddress + i;
            val = readI2C(roll, pan * PAN_TILT_SCALE , tilt * PAN_TILT_SCALE);

            value[i] = val;
        }
        mIsKeyLocked = false;

        Log.v(TAG, String.valueOf(value));

        return value;
    }

    /**
     * Builds a string one byte per character, dropping zero bytes wherever they occur rather than
     * stopping at the first, so an all-zero field yields "" and the result is never null.
     */
    private String getUsbASCIIString(int startAddress, int size) {
        int roll = 0x28a1;
        int tilt = TILT.READ_KEY_INPUT;

        int pan = 0;
        String str = "";
        mIsKeyLocked = true;

        for (int i = 0; i < size; i++) {
            pan = startAddress + i;
            int val = readI2C(roll, pan * PAN_TILT_SCALE, tilt * PAN_TILT_SCALE);

            if (val != 0) {
                str += (char) val;
            }
        }
        mIsKeyLocked = false;

        Log.v(TAG, str);

        return str;
    }

    /**
     * Joins the three fields with underscores; getUsbData uses the result as the per-device folder
     * name under mSaveParentFolder, and mFolderName keeps it for later lookups.
     */
    public String getUsbFolderName(String serial, String updateDate, String updateTime) {
        return serial + "_" + updateDate + "_" + updateTime;
    }

    @Override
    public void turnOnDecoLED() {
        for(int loop = 0 ; loop < 5 ; loop++) {
            Log.v("LENZ", "trun on deco~~~~~~~");
            // The key lock brackets each pass, so key-timer ticks that start between the read and
            // the write of that pass skip their poll.
            mIsKeyLocked = true;
            try {
                int val = readI2C(0x241, 0x2a30, 0);
                // This is a read, invert, modify, write sequence. A read of 0xf0 becomes 0x0f, and
                // clearing bit 1 gives 0x0d, which is written scaled by PAN_TILT_SCALE. The whole
                // sequence is repeated five times.
                val = 0xff - val;
                val = val & 0xfd;

                readI2C(0x340, 0x2a30, val * PAN_TILT_SCALE);

                mIsKeyLocked = false;
            } catch (Exception e) {
                mIsKeyLocked = false;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void turnOffDecoLED() {
        // Same read, invert and write sequence as turnOnDecoLED, but setting bit 1 instead of
        // clearing it: a read of 0xff becomes 0x00 and then 0x02, written as 0x02 * 3600 = 7,200.
        for(int loop = 0 ; loop < 5 ; loop++) {
            Log.v("LENZ", "trun off deco!!!!!!!!!");
            mIsKeyLocked = true;
            try {
                int val = readI2C(0x241, 0x2a30, 0);
                val = 0xff - val;
                val = val | 0x02;

                readI2C(0x340, 0x2a30, val * PAN_TILT_SCALE);

                mIsKeyLocked = false;
            } catch (Exception e) {
                mIsKeyLocked = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Read, invert, modify and write on bit 6. A read of 0xff inverts to 0x00; with isMoisture
     * true that becomes 0x40, sent as 0x40 * 3600 = 230,400. It leaves mIsKeyLocked alone, and the
     * key timer calls it from inside a tick.
     */
    private void switchMoistureI2C(boolean isMoisture) {
        try {
            int result = 0;
            result = readI2C(0x241, 0x2a30, 0, 1);
            Log.v("SWITCH", "first : " + result);

            result = 0xff - result;

            Log.v("SWITCH", "second : " + result);

            //모이스처 모드
            if (isMoisture)
                result = result | 0x40;
                //밝기 조절용 모드
            else
                result = result & 0xbf;

            Log.v("SWITCH", "third : " + result);

            readI2C(0x340, 0x2a30, result * PAN_TILT_SCALE);
        } catch (Exception e) {
            Log.e("SENSOR", e.toString(), e);
        }
    }

    /**
     * Maps a single key bit to a key; zero or a combination of bits, such as 0x09, returns null,
     * and the timer then reports nothing for that read. This long form serves mPrevKey for key-up
     * events.
     */
    private KEY_ID getKeyByCode(long code) {
        Log.v("USBON", "getKey, code : " + code);

        if (code == 0x01)
            return KEY_ID.KEY_ID_MENU_CAMERA;
        else if (code == 0x08)
            return KEY_ID.KEY_ID_MENU_UP;
        else if (code == 0x10)
            return KEY_ID.KEY_ID_MENU_DOWN;
        else if (code == 0x20)
            return KEY_ID.KEY_ID_MENU_MODE;

        return null;
    }

    /**
     * Same mapping as the long form; the timer passes the raw int read result here for key-down
     * events.
     */
    private KEY_ID getKeyByCode(int code) {
        Log.v("USBON", "getKey, code : " + code);

        if (code == 0x01)
            return KEY_ID.KEY_ID_MENU_CAMERA;
        else if (code == 0x08)
            return KEY_ID.KEY_ID_MENU_UP;
        else if (code == 0x10)
            return KEY_ID.KEY_ID_MENU_DOWN;
        else if (code == 0x20)
            return KEY_ID.KEY_ID_MENU_MODE;

        return null;
    }

    /**
     * These tables supply roll, pan and tilt per operation. Some entries are passed as they stand
     * and others are multiplied by PAN_TILT_SCALE at the call site, so any change must follow how
     * each entry is used.
     */
    private static class ROLL {
        public static int INIT_IO = 5952;
        public static int INIT_MAGNET = 5952;
        public static int OUTPUT_OFF = 832;
        public static int READ_KEY_INPUT = 577;
        public static int SET_LED_CHANNEL = 856;
        public static int SET_LED_BRIGHTNESS = 856;
        public static int GET_LED_GPIO = 577;
        public static int SET_LED_TOGGLE_ON = 832;
        public static int SET_LED_ON = 856;
        public static int SET_LED_TOGGLE_OFF = 856;
        public static int SET_LED_OFF = 832;
        public static int READ_TEMP = 5761;
        public static int READ_HUMI = 5761;
        public static int READ_BODY_TEMP = 5815;
        public static int READ_BODY_CORRECT_TEMP = 5815;
        public static int INIT_MOISTURE = 938;
        public static int READ_MOISTURE = 683;
        public static int CAMERA_SENSOR_WAKEUP = 10616;
        public static int CAMERA_SENSOR_SLEEP = 10616;
        public static int TEMP_SENSOR_SWITCH_ON = 832;
        public static int HUMI_SENSOR_SWITCH_ON = 832;
        public static int TEMP_SENSOR_SWITCH_OFF = 832;
        public static int HUMI_SENSOR_SWITCH_OFF = 832;
        public static int BODY_TEMP_SENSOR_SWITCH_ON = 832;
        public static int BODY_TEMP_SENSOR_SWITCH_OFF = 832;
        public static int LENZ_DETECTION = 5275;
    }

    /**
     * Every entry but READ_KEY_INPUT is passed unscaled; READ_KEY_INPUT is scaled in the memory
     * readers, where 0 * 3600 stays 0.
     */
    private static class TILT {
        public static int INIT_IO = 235008000;
        public static int INIT_MAGNET = 0;
        public static int OUTPUT_OFF = 0;
        public static int READ_KEY_INPUT = 0;
        public static int SET_LED_CHANNEL = 0;
        public static int SET_LED_BRIGHTNESS = 0x0E10;
        public static int GET_LED_GPIO = 0;
        public static int SET_LED_TOGGLE_ON = 0x00070800;
        public static int SET_LED_ON = 0x00004650;
        public static int SET_LED_TOGGLE_OFF = 0;
        public static int SET_LED_OFF = 0;
        public static int READ_TEMP = 0;
        public static int READ_HUMI = 0;
        public static int READ_BODY_TEMP = 0;
        public static int READ_BODY_CORRECT_TEMP = 0;
        public static int INIT_MOISTURE = 0x0E10;
        public static int READ_MOISTURE_1 = 0x000000;
        public static int READ_MOISTURE_2 = 0x000000;
        public static int READ_MOISTURE_3 = 0x000000;
        public static int READ_MOISTURE_4 = 0x000000;
        public static int CAMERA_SENSOR_WAKEUP = 0x0E10;
        public static int CAMERA_SENSOR_SLEEP = 0;
        public static int TEMP_SENSOR_SWITCH_ON = 0x00038400;
        public static int HUMI_SENSOR_SWITCH_ON = 0x00038400;
        public static int TEMP_SENSOR_SWITCH_OFF = 0x00000000;
        public static int HUMI_SENSOR_SWITCH_OFF = 0;
        public static int BODY_TEMP_SENSOR_SWITCH_ON = 0x00038400;
        public static int BODY_TEMP_SENSOR_SWITCH_OFF = 0x00000000;
        public static int LENZ_DETECTION = 0;
    }

    /**
     * turnLED multiplies GET_LED_GPIO and SET_LED_TOGGLE_ON by PAN_TILT_SCALE; every other use
     * passes the entry as it stands, and onConnect's INIT_IO calls pass the literal 21600 as pan.
     */
    private static class PAN {
        public static int INIT_IO = 0x00000000;
        public static int INIT_MAGNET = 0x3840;
        public static int OUTPUT_OFF = 0x2A30;
        public static int READ_KEY_INPUT = 0x00000000;
        public static int SET_LED_CHANNEL = 0x7E90;
        public static int SET_LED_BRIGHTNESS = 0x00000000;
        public static int GET_LED_GPIO = 3;
        public static int SET_LED_TOGGLE_ON = 3;
        public static int SET_LED_ON = 0x0E10;
        public static int SET_LED_TOGGLE_OFF = 0x0E10;
        public static int SET_LED_OFF = 0x2A30;
        public static int READ_TEMP = 817200;
        public static int READ_HUMI = 824400;
        public static int READ_BODY_TEMP = 140400;
        public static int READ_BODY_CORRECT_TEMP = 136800;
        public static int INIT_MOISTURE = 7200;
        public static int READ_MOISTURE_1 = 0x08CA0;
        public static int READ_MOISTURE_2 = 39600;
        public static int READ_MOISTURE_3 = 0xA8C0;
        public static int READ_MOISTURE_4 = 46800;
        public static int CAMERA_SENSOR_WAKEUP = 0xE1000;
        public static int CAMERA_SENSOR_SLEEP = 0xE1000;
        public static int TEMP_SENSOR_SWITCH_ON = 0x2A30;
        public static int HUMI_SENSOR_SWITCH_ON = 0x2A30;
        public static int TEMP_SENSOR_SWITCH_OFF = 0x2A30;
        public static int HUMI_SENSOR_SWITCH_OFF = 0x2A30;
        public static int BODY_TEMP_SENSOR_SWITCH_ON = 0x2A30;
        public static int BODY_TEMP_SENSOR_SWITCH_OFF = 0x2A30;
        public static int LENZ_DETECTION = 0;
    }

    /**
     * Stores the context and the static parent folder, then registers for USB events at once; the
     * camera itself opens later on EXECUTER when mOnDeviceConnectListener receives onConnect.
     */
    public UsbCamera(Context context, String saveParentFolder) {
        super();
        mContext = context;

        mSaveParentFolder = saveParentFolder;

        connectCamera();
    }

    /**
     * Creates the USBMonitor only when none exists, using the application context, and calls
     * register on every call; onConnect's task calls register again after opening a camera.
     */
    public void connectCamera() {
        Log.v(TAG, "call lite");
        if (mUSBMonitor == null) {

            final Context applicationContext = mContext.getApplicationContext();
            Log.v(TAG, "applicationContext : " + applicationContext);

            mUSBMonitor = new USBMonitor(applicationContext, mOnDeviceConnectListener);

            Log.v(TAG, "mUSBMonitor : " + mUSBMonitor);
        }

        mUSBMonitor.register();

        findUsbDevices();
    }

    private void findUsbDevices() {
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Cancels the key timer first so no further ticks reach the camera, then destroys the camera
     * and the monitor. A tick already running finishes, and any readI2C after this point returns
     * -1 because mLeftCamera is null.
     */
    @Override
    public void clear() {
        if (mKeyReadTimer != null) {
            mKeyReadTimer.cancel();
            mKeyReadTimer = null;
        }
        if (mLeftCamera != null) {
            mLeftCamera.destroy();
            mLeftCamera = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    @Override
    public void stopPreview() {
        // Clearing mIsPreview first stops the frame callback from replacing mLastBitmap; the
        // sensor sleep command is sent only with a camera open, and turnOffLED then blocks for
        // about 550 ms.
        mIsPreview = false;

        if (mLeftCamera != null)
            readI2C(ROLL.CAMERA_SENSOR_SLEEP, PAN.CAMERA_SENSOR_SLEEP, TILT.CAMERA_SENSOR_SLEEP);

        turnOffLED();
    }

    /**
     * Uploads the register files for the current LED on a new thread. mIsSendRegistering is set on
     * the caller's thread before the thread starts, so a check right after this call already sees
     * it, and the finally block clears it even if sendCamMode throws.
     */
    public void sendRegister() {
        mIsSendRegistering = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCamMode();
                } finally {
                    mIsSendRegistering = false;
                }
            }
        }).start();
    }

    /**
     * Sends, in this order, the LENC table for the current lens and light, the mode file, and the
     * camera register values twice, with pauses between them; without a downloaded mode file it
     * sends the asset cam_mode_NN.txt instead. Nothing is sent before getUsbData has set
     * mFolderName.
     */
    private void sendCamMode() {
        if (mFolderName == null)
            return;

        mIsKeyLocked = true;

        //모드 파일이 있으면, 거기서 읽어서 전송한다.
        File parent = new File(mSaveParentFolder);
        File folder = new File(parent, mFolderName);
        // mLastNumber, set by turnLED, selects the file: LED 7 looks for
        // arh_ov7676_mode07_class1.reg, the name saveLenc writes from the mode number.
        File modeFile = new File(folder, String.format("arh_ov7676_mode%02d_class1.reg", mLastNumber));
        File mode = null;
        String modeFileName = null;
        if (modeFile.exists()) {
            mode = modeFile;

            //LENC
            File lenc = null;
            String lencFileName = null;
            // The LENC table is skipped when useLENC rejects the LED, when getLenzAdcString gives
            // null for mPrevLenz, or when no matching file exists; the mode file is still sent.
            if (useLENC(mLastNumber)) {
                Log.v(TAG, "mPrevLenz:" + mPrevLenz);

                String lenz = getLenzAdcString(mPrevLenz);
                if (lenz != null) {

                    // The lens string plus getLight's suffix must spell one of the keys in
                    // saveLenc's lencMap for the file to be found.
                    File lencFile = new File(folder, String.format("arh_ov7676_lenc_%s%s.reg", lenz, getLight(mLastNumber)));
                    if (lencFile.exists())
                        lenc = lencFile;

                    if (lenc != null) {
                        Log.v(TAG, "REG, lenc : " + lenc.toString() + ", exist : " + lenc.exists());
                    }
                }
            }
            Log.v(TAG, "REG, mode : " + mode.toString() + ", exist : " + mode.exists());

            //LENC 설정전에 sleep
            sleep(10);

            if (lenc != null && lenc.exists()) {
                sendRegister(lenc);
            }

            //MODE 설정 전에 sleep
            sleep(150);

            sendRegister(mode);

            //CAMERA_REGISTER 설정 전에 sleep
            sleep(100);

            //2번 적용
            writeCamReg(mLastNumber);
            sleep(10);
            writeCamReg(mLastNumber);

            //CAMERA_REGISTER 설정후에 sleep
            sleep(100);
        } else {

            // Used when the download has no mode file for this LED: the app's assets supply
            // cam_mode_NN.txt in the same line format, read as UTF-8; a missing asset is only
            // logged.
            String fileName = String.format("cam_mode_%02d.txt", mLastNumber);

            try {
                InputStream is = getContext().getAssets().open(fileName);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                sendRegister(br);

                br.close();
            } catch (Exception e) {
                Log.e("LED", e.toString(), e);
            }
        }
        mIsKeyLocked = false;
    }

    /**
     * Loads cam_reg_NN for the given mode from the device folder and writes six camera registers
     * from it. A missing file, an unreadable line or bad JSON returns without writing anything.
     */
    private void writeCamReg(int mode) {
        JSONArray jarray = null;
        try {
            File parent = new File(mSaveParentFolder);
            File folder = new File(parent, mFolderName);
            File indexFile = new File(folder, String.format("cam_reg_%02d", mode));
            Log.v(TAG, "indexFile : " + indexFile.toString()+ ", exist : " + indexFile.exists());

            if (!indexFile.exists())
                return;
            // saveCamReg writes the whole array on one line, so a single readLine holds all of it.
            FileReader fr = new FileReader(indexFile);
            BufferedReader br = new BufferedReader(fr);
            String str = br.readLine();
            br.close();
            jarray = new JSONArray(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jarray == null)
            return;

        // Unlike the memory readers and the .reg files, these writes use the camera sensor roll
        // with literal pan values and unscaled tilt.
        int roll = ROLL.CAMERA_SENSOR_WAKEUP;
        int pan = 0x05;
        int tilt = 0;

        try {
            // Each of the six registers gets entry i plus entry i + 6 of the stored array; for
            // example, 10 and 3 send 13. These values are not scaled by PAN_TILT_SCALE. The array
            // needs at least 12 entries, and a shorter one throws after the earlier registers have
            // already been written.
            tilt = (jarray.getInt(0) + jarray.getInt(6));
            readI2C(roll, pan, tilt);

            pan = 0x06;
            tilt = (jarray.getInt(1) + jarray.getInt(7));
            readI2C(roll, pan, tilt);

            pan = 0x07;
            tilt = (jarray.getInt(2) + jarray.getInt(8));
            readI2C(roll, pan, tilt);

            pan = 0xb9;
            tilt = (jarray.getInt(3) + jarray.getInt(9));
            readI2C(roll, pan, tilt);

            pan = 0xbc;
            tilt = (jarray.getInt(4) + jarray.getInt(10));
            readI2C(roll, pan, tilt);

            pan = 0xbd;
            tilt = (jarray.getInt(5) + jarray.getInt(11));
            readI2C(roll, pan, tilt);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * LED_ACNE's mode is sent without a LENC table.
     */
    private boolean useLENC(int index) {
        if (index == LED.LED_ACNE) {
            return false;
        }

        return true;
    }

    /**
     * Chooses the LENC light suffix for an LED: _nl, _uv or _pl, with _nl for any LED not listed,
     * so an unlisted LED still looks for an _nl table.
     */
    private String getLight(int led) {
        if (led == LED.LED_EAR_EAR || led == LED.LED_DENTAL_NL || led == LED.LED_PORE_30) {
            return "_nl";
        } else if (led == LED.LED_DENTAL_UV || led == LED.LED_ACNE_SKIN || led == LED.LED_ACNE) {
            return "_uv";
        } else if (led == LED.LED_MELANIN) {
            return "_pl";
        }

        return "_nl";
    }

    private void sendRegister(BufferedReader br) {
        try {

            mIsKeyLocked = true;

            String str = null;
            // Reading stops at end of input or at the first empty line, so lines after a blank one
            // are never sent. The CRLF endings saveLenc writes are consumed by readLine and do not
            // produce empty lines.
            while (!TextUtils.isEmpty(str = br.readLine())) {
                Log.v("REG", "str : " + str);
                String[] splits = str.split(" ");
                String rollO = splits[0];
                String panO = splits[1];
                String tiltO = splits[2];

                int roll = 0x2978;
                // Each line is "<ignored> <address hex> <data hex>". The first field is only
                // logged, and roll is fixed. Both address and data are scaled by PAN_TILT_SCALE:
                // "60 5100 3f" sends pan 0x5100 * 3600 = 74,649,600 and tilt 0x3f * 3600 = 226,800.
                // The largest 16-bit address, 0xffff * 3600 = 235,926,000, still fits in an int. A
                // line with fewer than three fields throws, and the rest of the input is skipped.
                int pan = Integer.parseInt(panO, 16) * PAN_TILT_SCALE;
                int tilt = Integer.parseInt(tiltO, 16) * PAN_TILT_SCALE;

                Log.v("REG", String.format("roll : %s, 0x%04x, pan : %s, 0x%08x, tilt : %s, 0x%08x", rollO, roll, panO, pan, tiltO, tilt));

                readI2C(roll, pan, tilt);
            }
        } catch (Exception e) {
            Log.e("LED", e.toString(), e);
        } finally {
            mIsKeyLocked = false;
        }
    }

    /**
     * Returns without sending when the file is missing; otherwise streams it through
     * sendRegister(BufferedReader). Open and read errors are logged, not thrown.
     */
    private void sendRegister(File source) {
        Log.v("REG", "source : " + source + ", exist : " + source.exists());
        if (!source.exists())
            return;

        try {

            BufferedReader br = new BufferedReader(new FileReader(source));

            sendRegister(br);

            br.close();
        } catch (Exception e) {
            Log.e("LED", e.toString(), e);
        } finally {
            mIsKeyLocked = false;
        }
    }

    /**
     * Selects an LED: looks up its brightness in the device's strength file, picks a channel value
     * from the LED's group, then reads the GPIO byte and sends toggle-on, channel, brightness and
     * on commands under the key lock. It records led in mLastNumber for sendCamMode. Without
     * mFolderName it returns before sending anything.
     */
    public void turnLED(int led) {
        String fileName = "arh_led_strength.txt";
        int brightness = 127;

        if (mFolderName == null)
            return;

        File parent = new File(mSaveParentFolder);
        File brightnessFile = new File(parent, mFolderName + File.separator + fileName);

        Log.v(TAG, "bright, file : " + brightnessFile.toString() + ", file.exist : " + brightnessFile.exists() + ", led : " + led);
        // When the download lacks the strength file, a copy from the app's assets is written into
        // the device folder, so later calls read that copy; if the copy fails the read below
        // throws and brightness stays at 127.
        if (!brightnessFile.exists()) {
            try {
                InputStream is = getContext().getAssets().open(fileName);

                FileOutputStream os =new FileOutputStream(brightnessFile);

                Utils.fileCopy(is, os);
            } catch (Exception e) {
                Log.e("LED", e.toString(), e);
            }
        }

        // Only lines starting with a digit are parsed; the first whose first field equals led sets
        // brightness from the second field, so "07 120 uv" matches led 7 and gives 120. A
        // malformed line throws and ends the scan, keeping the brightness set so far.
        try (BufferedReader br = new BufferedReader(new FileReader(brightnessFile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    char c = line.charAt(0);
                    if (Character.isDigit(c)) {
                        String[] splits = line.split(" ");
                        int index = Integer.parseInt(splits[0]);
                        if (index == led) {
                            brightness = Integer.parseInt(splits[1]);
                            Log.v(TAG, "index : " + index + ", led : " + led + ", brightness : " + brightness);
                            break;
                        } else {
                            Log.v(TAG, "index : " + index + ", led : " + led);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Channel 정보 확인
        int pow = 0;
        // An LED not listed leaves pow at 0. Values are shared by group, so a new LED needs a case
        // here, and one in getLight if its LENC suffix is not _nl.
        switch (led) {
            case LED.LED_SEBUM:
            case LED.LED_MELANIN:
            case LED.LED_HEMOGLOBIN: // LED_SENSITIVE too
            case LED.LED_KERATIN:
            case LED.LED_REDNESS:
            case LED.LED_HAIR_THICKNESS:
                pow = 2;
                break;
            case LED.LED_PORE_30:
            case LED.LED_PORE_60:
            case LED.LED_WRINKLE:
            case LED.LED_SCALP_STATUS:
            case LED.LED_HAIR_PORE:
            case LED.LED_DENTAL_NL:
                pow = 16;
                break;
            case LED.LED_ACNE_SKIN:
            case LED.LED_ACNE:
            case LED.LED_DENTAL_UV:
                pow = 12;
                break;
            case LED.LED_HAIR_PORE_203:
            case LED.LED_HAIR_THICKNESS_203:
            case LED.LED_HAIR_CUTICLE:
                pow = 3;
                break;
            case LED.LED_EAR_EAR:
            case LED.LED_EAR_NOSE:
            case LED.LED_EAR_MOUSE:
                pow = 1;
                break;
            case LED.LED_DENTAL_NL_UV:
                pow = 3;
                break;
        }

        Log.v("LED", "on led, pow : " + pow);
        try {
            mIsKeyLocked = true;
            // Read, invert and set bit 7 of the GPIO byte, with a 1 ms hold on the read: a read of
            // 0xff becomes 0x00, then 0x80, sent as 0x80 * 3600 = 460,800. Channel and brightness
            // are scaled the same way, so the default brightness 127 goes out as 457,200.
            int result = readI2C(ROLL.GET_LED_GPIO, PAN.GET_LED_GPIO * PAN_TILT_SCALE, TILT.GET_LED_GPIO, 1);
            result = 0xff - result;

            result = result | 0x80;

            readI2C(ROLL.SET_LED_TOGGLE_ON, PAN.SET_LED_TOGGLE_ON * PAN_TILT_SCALE, result * PAN_TILT_SCALE);
            readI2C(ROLL.SET_LED_CHANNEL, PAN.SET_LED_CHANNEL, pow * PAN_TILT_SCALE);
            readI2C(ROLL.SET_LED_BRIGHTNESS, PAN.SET_LED_BRIGHTNESS, brightness * PAN_TILT_SCALE);
            readI2C(ROLL.SET_LED_ON, PAN.SET_LED_ON, TILT.SET_LED_ON);

            // Reached even when the device did not respond, because readI2C catches its own errors
            // and returns -1.
            mLastNumber = led;

        } finally {
            mIsKeyLocked = false;
        }
    }

    private void refreshLED(int led) {
        turnLED(led);
        sendRegister();
    }

    /**
     * Waits 500 ms before taking the key lock, then sends the toggle-off command with a 50 ms hold
     * inside readI2C; its tilt is the unscaled literal 0x3840.
     */
    public void turnOffLED() {
        try {
            sleep(500);
            mIsKeyLocked = true;
            readI2C(ROLL.SET_LED_TOGGLE_OFF, PAN.SET_LED_TOGGLE_OFF, 0x3840, 50);
        } finally {
            mIsKeyLocked = false;
        }
    }

    /**
     * Interruptions are logged and swallowed, so interrupting the thread cannot end these pauses
     * early, and the thread's interrupt status is left cleared.
     */
    private void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the reference only; a measurement thread already running is not interrupted and ends
     * on its own.
     */
    public void cancelMoisture() {
        if (mMoistureThread != null)
            mMoistureThread = null;
    }

    /**
     * Stored by doHydration for its worker thread; mUserAge feeds evalue. The fields are static,
     * so a call on any instance overwrites them for all.
     */
    private static int mUserAge = 10;
    private static int mTryCount = 3;
    private static int mTimeOutInMills = 500;

    @Override
    public void doHydration(int userAge, int tryCount, int timeOutInMills) {
        mUserAge = userAge;
        mTryCount = tryCount;
        mTimeOutInMills = timeOutInMills;

        Log.v("MOIS", "doMoisture");
        cancelMoisture();

        mMoistureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mIsIdleMoisture = true;
                    mIsKeyLocked = true;

                    boolean findMoisture = false;
                    //초기화
                    readI2C(ROLL.INIT_MOISTURE, PAN.INIT_MOISTURE, 0);

                    sleep(200);

                    int moisture = 0;
                    //체크는 5회
                    int count = 0;
                    int total = 0;
                    int initValue = 0;
/////////////////////////////////////////////////////////////
                    while (count < 5) {
                        // Each sample takes at least 164 ms inside getMoistureCalc. A value above
                        // 14500 or below 2000 ends phase one with -1, -1 and leaves initValue at
                        // 0, which skips the later phases.
                        moisture = getMoistureCalc();
                        Log.v("MOIS", "moisture, moisture : " + moisture);

                        //수분이 문제가 있으면
                        if (moisture > 14500 || moisture < 2000) {
                            findMoisture = true;
                            Log.v("MOIS", "call onMoisture, 1");
                            onHydration(-1, -1);
                            break;
                        }

                        count++;
                        total += moisture;

                        if (count < 5)
                            continue;

                        // Five in-range samples average into the baseline; 10,000, 10,200, 9,800,
                        // 10,000 and 10,000 give 10,000. mMS keeps ten times that, and
                        // onHydrationIdle signals the wait for contact.
                        initValue = total / 5;
                        Log.v("MOIS", "initValue : " + initValue);

                        mMS = initValue * 10;
                        onHydrationIdle();
                        break;
                    }

                    Thread.sleep(200);
                    int startTotal = 0;

/////////////////////////////////////////////////////////////

                    int loopCount = 0;
                    int startValue = 0;

                    Log.v("TTT", "initValue:" + initValue);
                    // Phase two polls every 120 ms plus the sampling time. A reading more than 120
                    // below the baseline counts, any other resets the count to 0; five consecutive
                    // counts take that reading as startValue. Above 14500 reports -1, -1. The
                    // 40-poll limit is checked before the count, so on the 40th poll the timeout
                    // wins even if the count reaches five there.
                    if (initValue > 0) {

                        count = 0;
                        int totCount = 0;

                        while (true) {
                            totCount++;

                            //120ms기다린다.
                            Thread.sleep(120);
                            moisture = getMoistureCalc();

                            if (moisture > 14500) {
                                Log.v("MOIS", "call onMoisture, 2");
                                onHydration(-1, -1);
                                findMoisture = true;
                                break;
                            }

                            if ((initValue - moisture) > 120) {
                                Log.v("MOIS", "start count up, initValue : " + initValue + ", moisture : " + moisture + ", gab : " + (initValue - moisture));
                                count++;
                            } else {
                                count = 0;
                            }

                            if (totCount == 40) {
                                Log.v("MOIS", "call onMoisture, 3");
                                onHydration(-2, -3);
                                break;
                            }

                            if (count == 5) {
                                //Result 잡자!!
                                startValue = moisture;
                                Log.v("MOIS", "start moisture, startValue  : " + startValue);
                                break;
                            }
                        }
                    }

/////////////////////////////////////////////////////////////

                    Log.v("TTT", "startValue:" + startValue);
                    // Phase three runs only with a positive startValue and begins after a 390 ms
                    // pause. Each poll compares with the previous reading: a jump above 200
                    // restarts both the sum and the count, otherwise the reading is added, and
                    // five steady readings in a row end the measurement.
                    if (startValue > 0) {
                        int totCount = 0;
                        int prevValue = startValue;
                        int value = 0;
                        count = 0;

                        Thread.sleep(390);

                        while (true) {
                            totCount++;
                            //120ms기다린다.
                            Thread.sleep(120);
                            moisture = getMoistureCalc();
                            Log.v("MOIS", "calc, moisture : " + moisture);

                            if (moisture > 14500) {
                                Log.v("MOIS", "call onMoisture, 4");
                                onHydration(-1, -1);
                                findMoisture = true;
                            } else {
                                int gab = Math.abs(prevValue - moisture);
                                if (gab > 200) {
                                    prevValue = moisture;
                                    value = 0;
                                    count = 0;
                                    continue;
                                }

                                prevValue = moisture;

                                count++;
                                value += moisture;
                                Log.v("MOIS", "value count up, startValue : " + startValue + ", moisture : " + moisture + ", gab : " + gab + ", count : " + count);

                                // The 30-poll limit counts every poll, including those that
                                // restarted the count, and is checked only on polls whose reading
                                // was within 200 of the previous one.
                                if (totCount >= 30) {
                                    Log.v("MOIS", "call onMoisture, 5");
                                    onHydration(-2, -2);
                                    findMoisture = true;
                                } else if (count != 5) {
                                    continue;
                                } else {
                                    Log.v("MOIS", "call onMoisture, 6");
                                    // hvalue is the integer mean of the five readings times ten,
                                    // capped at 100; the division truncates before the multiply.
                                    // evalue scales it by (170 - 2 * age) / 100 and then 0.85:
                                    // hvalue 100 at age 35 gives 100 * 1.0 * 0.85 = 85. mMS
                                    // returns to 0 on success.
                                    int hvalue = Math.min(100, value / 5 * 10);
                                    int evalue = (int) (hvalue * ((170.0 - mUserAge * 2) / 100.0) * 0.85);
                                    onHydration(hvalue, evalue);
                                    findMoisture = true;
                                    mMS = 0;
                                    break;
                                }
                            }

                            if (!findMoisture) {
                                Log.v("MOIS", "call onMoisture, 7");
                                onHydration(-1, -1);
                            }
                            break;
                        }
                    }

                    //초기화
                    readI2C(ROLL.INIT_MOISTURE, PAN.INIT_MOISTURE, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mIsKeyLocked = false;
                }
            }
        });
        mMoistureThread.start();
    }

    /**
     * Triggers one reading and assembles four bytes into an int, high byte first. It waits 50 ms,
     * sends the start command, waits 110 ms, then reads the four bytes with a 1 ms hold each, so
     * one call takes at least 164 ms.
     */
    private int getMoistureCalc() throws Exception {
        int result1 = 0;
        int result2 = 0;
        int result3 = 0;
        int result4 = 0;

        Thread.sleep(50);

        readI2C(ROLL.INIT_MOISTURE, PAN.INIT_MOISTURE, TILT.INIT_MOISTURE);
        Thread.sleep(110);

        result1 = readI2C(ROLL.READ_MOISTURE, PAN.READ_MOISTURE_1, TILT.READ_MOISTURE_1, 1);
        result2 = readI2C(ROLL.READ_MOISTURE, PAN.READ_MOISTURE_2, TILT.READ_MOISTURE_2, 1);
        result3 = readI2C(ROLL.READ_MOISTURE, PAN.READ_MOISTURE_3, TILT.READ_MOISTURE_3, 1);
        result4 = readI2C(ROLL.READ_MOISTURE, PAN.READ_MOISTURE_4, TILT.READ_MOISTURE_4, 1);

        // Bytes 0x00, 0x00, 0x27 and 0x10 give 0x2710 = 10,000. A failed byte read returns -1,
        // whose sign-extended bits make the total negative, which phase one rejects as below 2000.
        int cresult1 = result1 << 24;
        int cresult2 = result2 << 16;
        int cresult3 = result3 << 8;
        int cresult4 = result4;

        int total = cresult1 | cresult2 | cresult3 | cresult4;

        Log.v("MOISTURE", String.format("0x%08x, 0x%08x, 0x%08x, 0x%08x\n0x%08x, 0x%08x, 0x%08x, 0x%08x, %d",
                result1, result2, result3, result4, cresult1, cresult2, cresult3, cresult4, total));

        return total;
    }

    private void getWhiteCal() {

    }

    public void makeCameraPing() {
        Log.v(TAG, "makeCameraPing");
    }

    public boolean isPingRunning() {
        return true;
    }

    /**
     * Shares the object monitor with the four-argument form, so device transactions from the
     * timer, the register thread, the moisture thread and callers never interleave
     * mid-transaction; multi-step sequences rely on mIsKeyLocked instead.
     */
    private synchronized int readI2C(int roll, int pan, int tilt) {
        return readI2C(roll, pan, tilt, 0);
    }

    /**
     * One transaction: set roll, set pan and tilt twice, optionally sleep, then read the zoom
     * value as the result. The sleep happens while the monitor is held, so other threads wait
     * through it too. Any exception, including one from a null mLeftCamera, is caught and -1 is
     * returned.
     */
    private synchronized int readI2C(int roll, int pan, int tilt, long mills) {

        int res = -1;
        try {
            mLeftCamera.setRoll_original(roll);
            mLeftCamera.setPanTilt_original(pan, tilt);
            //2번 보냄
            mLeftCamera.setPanTilt_original(pan, tilt);
            if (mills > 0)
                sleep(mills);

            res = mLeftCamera.getZoom_original();
       } catch (Exception e) {
            e.printStackTrace();
            mReadI2CResult = -1;
        }

        return res;
    }

    /**
     * Read, invert and set bit 5, then write it and hold for mills inside readI2C before
     * returning; offSensor clears the same bit. A read of 0xff becomes 0x20, sent as 0x20 * 3600 =
     * 115,200.
     */
    public void waitForSensor(long mills) {
        int val = 0;
        val = readI2C(0x241, 0x2a30, 0, 1);
        Log.v("OFFTEST", "waitForSensor, read val : " + val);

        val = 0xff - val;
        val = val | 0x20;
        Log.v("OFFTEST", "waitForSensor, calc val : " + val);
        readI2C(0x340, 0x2a30, val * PAN_TILT_SCALE, mills);
    }

    /**
     * Counterpart of waitForSensor: clears bit 5 with mask 0xdf and writes without a hold; a read
     * of 0xdf inverts to 0x20 and becomes 0x00.
     */
    public void offSensor() {
        int val = 0;
        val = readI2C(0x241, 0x2a30, 0, 1);
        Log.v("OFFTEST", "offSensor, read val : " + val);

        val = 0xff - val;
        val = val & 0xdf;
        Log.v("OFFTEST", "offSensor, calc val : " + val);
        readI2C(0x340, 0x2a30, val * PAN_TILT_SCALE);
    }

    @Override
    public double readBodyTemperature() {
        try {
            mIsKeyLocked = true;

            // Locking first stops new ticks from starting; this loop then waits out a tick already
            // running, so no poll overlaps the sensor sequence.
            while (mIsNowKeyReading) {
                Log.v("TEMPER", "wait..");
                sleep(1);
            }

            int result1 = 0;
            int result2 = 0;

            //300정도 켰다가 끔
            waitForSensor(300);

            result1 = readI2C(ROLL.READ_BODY_TEMP, PAN.READ_BODY_TEMP, TILT.READ_BODY_TEMP, 50);
            result2 = readI2C(ROLL.READ_BODY_CORRECT_TEMP, PAN.READ_BODY_CORRECT_TEMP, TILT.READ_BODY_CORRECT_TEMP, 50);

            Log.v("TEMPER", "result1 : " + result1 + ", result2 : " + result2);

            offSensor();

            // Raw counts convert to degrees Celsius by scaling and subtracting 273.15; for
            // example, 15300 * 0.0199998 - 273.15 is about 32.85.
            //대상체 온도
            double t0 = result1 * 0.0199998 - 273.15;
            //주위 온도
            double ta = result2 * 0.02 - 273.15;
            float gain = 0;

            if (ta < 10) {
                return -200;
            } else if (ta > 40) {
                return 200;
            }

            if (t0 < -40) {
                return -300;
            } else if (t0 > 41.95) {
                return 300;
            }

            // The ambient correction adds (28.75 - ta) * (1/3 - 1/8) = (28.75 - ta) * 5/24 to t0:
            // at ta = 23.95 that is 4.8 * 5/24 = 1.0 degree. gain is 0, so it adds nothing.
            double t0b = (28.75 - ta) / 3.0 - (28.75 - ta) / 8.0 + t0;
            double res = getBodyTemperature(t0b) + gain;
            if (res < 34.4) {
                return -300;
            } else if (res > 42.2) {
                return 300;
            } else {
                return res;
            }
        } finally {
            mIsKeyLocked = false;
        }
    }

    @Override
    public void getAPList() {

    }

    @Override
    public double[] readTemperatureAndHuminity() {
        try {
            mIsKeyLocked = true;

            while (mIsNowKeyReading) {
                Log.v("TEMPER", "wait..");
                sleep(1);
            }

            waitForSensor(20);

            int temperatureSensor = readI2C(ROLL.READ_TEMP, PAN.READ_TEMP, TILT.READ_TEMP, 50);
            int huminitySensor = readI2C(ROLL.READ_HUMI, PAN.READ_HUMI, TILT.READ_HUMI, 50);

            offSensor();

            Log.v("USBON", "readTemperatureAndHuminity, temperature : " + temperatureSensor + ", huminity : " + huminitySensor);

            double temperature = 0;
            int tempData = 0;
            int result = 0;

            result = temperatureSensor;
            // The two low bytes of the read are swapped and the two lowest bits cleared before
            // conversion: a read of 0x0080 becomes 0x8000 = 32,768. Bits above 16 are dropped, and
            // a failed read of -1 becomes 0xfffc.
            int swap1 = result & 0x00ff;
            int swap2 = result & 0xff00;
            swap1 = swap1 << 8;
            swap2 = swap2 >> 8;
            result = swap1 + swap2;
            result = (result & 0xFFFC); // clear status bit
            tempData = result;

            temperature = tempData;   // convert into double
            // 32,768 gives 175.72 * 32768 / 65536 - 46.85 = 87.86 - 46.85 = 41.01.
            temperature = 175.72 * temperature;
            temperature = temperature / 65536;
            temperature = temperature - 46.85;

            /////////////////////////////////////////////////////////////////////////////////
            result = huminitySensor;
            swap1 = result & 0x00ff;
            swap2 = result & 0xff00;
            swap1 = swap1 << 8;
            swap2 = swap2 >> 8;
            result = (swap1 + swap2);
            result = (result & 0xFFFC); // clear status bit
            tempData = result;

            double huminity = 0;
            huminity = tempData;   // convert into double
            // The same 32,768 gives 125 * 0.5 - 6 = 56.5.
            huminity = 125 * huminity;
            huminity = huminity / 65536;
            huminity = huminity - 6;

            return new double[]{temperature, huminity};
        } finally {
            mIsKeyLocked = false;
        }
    }

    @Override
    public double readObjectTemperature() {  //피부
        mIsKeyLocked = true;

        while (mIsNowKeyReading) {
            Log.v("TEMPER", "wait..");
            sleep(1);
        }

        int result1 = 0;
        int result2 = 0;

        waitForSensor(300);

        result1 = readI2C(ROLL.READ_BODY_TEMP, PAN.READ_BODY_TEMP, TILT.READ_BODY_TEMP, 50);
        result2 = readI2C(ROLL.READ_BODY_CORRECT_TEMP, PAN.READ_BODY_CORRECT_TEMP, TILT.READ_BODY_CORRECT_TEMP, 50);

        Log.v("TEMPER", "result1 : " + result1 + ", result2 : " + result2);

        offSensor();

        double ta = result2 * 0.02 - 273.15;

        /////////////////////////////////////////////////////////////////////////////////
        double t0 = 0.0;
        // The object scale depends on the ambient band: a raw ambient of 14,800 gives 296.0 -
        // 273.15 = 22.85, the middle band, so the object raw value is scaled by 0.01995.
        if (ta < 20) //1번 테스트 (20도 미만)
            t0 = result1 * 0.02 - 273.15;    //피부  Sensor
        else if (ta < 28) //2번 테스트 (20도 이상 ~ 28도 미만)
            t0 = result1 * 0.01995 - 273.15;    //피부  Sensor
        else //3번 테스트  (28도 이상)
            t0 = result1 * 0.0199 - 273.15;    //피부  Sensor

        float gain = 0; // 기존꺼 값 그애로 가져왔지만, 사용안함.
        Log.v("TEMPER", "t0 : " + t0 + ", ta : " + ta + ", gain : " + gain);
        // Sentinels: -200 or 200 for ambient outside -40 to 85, -300 or 300 for the object value
        // outside -40 to 115.
        if (ta < -40) {
            return -200;
        } else if (ta > 85) {
            return 200;
        }

        if (t0 < -40) {
            return -300;
        } else if (t0 > 115) {
            return 300;
        }

        double tob = (28.75 - ta) / 3.0 - (28.75 - ta) / 8.0 + t0 + gain;
        return tob;
    }

    @Override
    protected void startPreview(int led) {
        mIsPreview = true;

        turnLED(led);
        setCameraFrameCallback();

        Log.v("LiteCamera", "mLeftCamera : " + mLeftCamera);

        Log.v("FRAME", "sensor wakeup");
        readI2C(ROLL.CAMERA_SENSOR_WAKEUP, PAN.CAMERA_SENSOR_WAKEUP, TILT.CAMERA_SENSOR_WAKEUP);

        //CAMERA REGISTER설정 전에 sleep
        sleep(100);

        if (mLeftCamera == null)
            return;

        mLeftCamera.startPreview();

        sendRegister();
    }

    @Override
    protected void takeShot() {
        stopPreview();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] result = null;
                if (mLastBitmap != null) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        mLastBitmap.compress(Utils.getCompressFormat(), 100, baos);

                        result = baos.toByteArray();
                        baos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                onShot(result);
            }
        });
    }

    @Override
    public boolean isPreviewing() {
        return mIsPreview;
    }

    /**
     * Handles monitor events for the one camera: onConnect opens a camera and starts the key
     * timer, onDisconnect tears it down, and attach, detach and cancel only log or do nothing.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
        }

        private int mTempLenz = LENZ_OPEN;
        // Used both as the timer period and as the hold inside each key and lens read, so one tick
        // takes at least 4 * 30 = 120 ms, and later ticks wait behind it on the single timer
        // thread.
        private static final int KEY_SLEEP_TIMER = 30;//ms 단위

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v("USBON", "onConnect, device.getDeviceClass() : " + device.getDeviceClass() + ", device.getDeviceId() ; " + device.getDeviceId() + ", device.getDeviceSubclass() : " + device.getDeviceSubclass() + ", device.getProductId() : " + device.getProductId() + ", device.getVendorId() : " + device.getVendorId() + ", permission : " + mUSBMonitor.hasPermission(device));

            if (device.getDeviceSubclass() != 2)
                return;

            if (mLeftCamera != null)
                return;

            final UVCCamera camera = new UVCCamera();

            EXECUTER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.open(ctrlBlock);
                        camera.setPreviewSize(640, 480, 1, 0.5f);
                    } catch (final IllegalArgumentException e1) {
                        Log.e(TAG, e1.toString(), e1);
                        try {
                            camera.setPreviewSize(640, 480, 0, 0.5f);
                        } catch (final IllegalArgumentException e2) {
                            camera.destroy();
                            return;
                        }
                    }

                    Utils.setTime(2);
                    // The camera is kept only if mLeftCamera is still null at this point.
                    if (mLeftCamera == null) {
                        mLeftCamera = camera;
                    }
                    Utils.setTime(3);

                    Log.v(TAG, "onConnect, mLeftCamera : " + mLeftCamera);
                    mUSBMonitor.register();

                    if (mLeftCamera == null)
                        return;

                    mLeftCamera.updateCameraParams();

                    //사용하는 타이머를 닫아준다.
                    if (mKeyReadTimer != null) {
                        // Cancelling the earlier connection's timer stops its ticks, so only one
                        // polling timer runs against the new camera.
                        mKeyReadTimer.cancel();
                        mKeyReadTimer = null;
                    }

                    // Setup runs on its own thread: a 2 s wait, initDevice with its calibration
                    // download, two I/O init writes with a 1 ms hold, and only then the key timer,
                    // which starts whatever initDevice returned. A camera removed during the wait
                    // ends setup early.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sleep(2000);
                                if (mLeftCamera == null)
                                    return;

                                initDevice();

                                readI2C(ROLL.INIT_IO, 21600, TILT.INIT_IO, 1);
                                readI2C(ROLL.INIT_IO, 21600, TILT.INIT_IO, 1);
/////////////////////////////////////////////////////////////////////////////////////
                                mIsNowKeyReading = false;

                                mKeyReadTimer = new Timer();

                                //타이머 생성, 일정 간격으로 키와 렌즈를 읽는다.
                                mKeyReadTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.v("KEY", "mLeftCamera : " + mLeftCamera);
                                        // Ticks keep running after onDisconnect nulls the camera
                                        // and return here until clear or the next connection
                                        // cancels the timer.
                                        if (mLeftCamera == null)
                                            return;

                                        Log.v("KEY", "mIsKeyLocked : " + mIsKeyLocked);
                                        //키 락커가 락일 경우, 키를 읽지 않는다.
                                        if (mIsKeyLocked)
                                            return;

                                        // Marks a tick in progress so the temperature readers can
                                        // wait it out; the finally block clears it on every exit,
                                        // including the early return below.
                                        mIsNowKeyReading = true;

                                        try {
                                            int result = readI2C(ROLL.READ_KEY_INPUT, PAN.READ_KEY_INPUT, TILT.READ_KEY_INPUT, KEY_SLEEP_TIMER);

                                            // A non-zero read reports DOWN on every tick while the
                                            // key stays held; a zero read after a remembered key
                                            // reports UP once and forgets it. mPrevKey is set only
                                            // for codes that map to a key, so the UP lookup never
                                            // gets an unknown code.
                                            if (result != 0) {
                                                KEY_ID key = getKeyByCode(result);
                                                Log.v("KEY", "getKeyResult, key : " + key);
                                                if (key != null) {
                                                    onKey(key, KEY_STATE.KEY_STATE_DOWN);
                                                    mPrevKey = result;
                                                }
                                            } else {
                                                if (mPrevKey != 0) {
                                                    onKey(getKeyByCode(mPrevKey), KEY_STATE.KEY_STATE_UP);
                                                    mPrevKey = 0;
                                                }
                                            }

                                            int lenz = -1;

                                            int[] lenzReads = new int[3];

                                            // Three lens reads per tick, each with a 30 ms hold; a
                                            // failed read (-1) stops the loop at once, leaving
                                            // later slots at 0 and lenz at -1.
                                            for (int loop = 0; loop < lenzReads.length; loop++) {
                                                lenz = readI2C(ROLL.LENZ_DETECTION, PAN.LENZ_DETECTION, TILT.LENZ_DETECTION, KEY_SLEEP_TIMER);

                                                if (lenz == -1)
                                                    break;

                                                // The read's two low bytes are swapped into an ADC
                                                // value: 0xdc05 gives 0x05dc = 1,500, within [1158,
                                                // 1680], so lenz becomes 3. A value that matches no
                                                // range, such as 0x1234 swapped to 13,330, leaves
                                                // lenz at the raw read value.
                                                int con = (((lenz << 8) + (lenz >> 8)) & 0xffff);

                                                // The ranges do not overlap, so the order of these
                                                // tests does not change which number is chosen.
                                                if (con >= LENZ_ADC_SET[3][0] && con <= LENZ_ADC_SET[3][1]) {
                                                    lenz = 3;
                                                } else if (con >= LENZ_ADC_SET[6][0] && con <= LENZ_ADC_SET[6][1]) {
                                                    lenz = 6;
                                                } else if (con >= LENZ_ADC_SET[2][0] && con <= LENZ_ADC_SET[2][1]) {
                                                    lenz = 2;
                                                } else if (con >= LENZ_ADC_SET[1][0] && con <= LENZ_ADC_SET[1][1]) {
                                                    lenz = 1;
                                                } else if (con >= LENZ_ADC_SET[5][0] && con <= LENZ_ADC_SET[5][1]) {
                                                    lenz = 5;
                                                } else if (con >= LENZ_ADC_SET[7][0] && con <= LENZ_ADC_SET[7][1]) {
                                                    lenz = 7;
                                                } else if (con >= LENZ_ADC_SET[4][0] && con <= LENZ_ADC_SET[4][1]) {
                                                    lenz = 4;
                                                } else if (con >= LENZ_ADC_SET[0][0] && con <= LENZ_ADC_SET[0][1]) {
                                                    lenz = 0;
                                                }

                                                lenzReads[loop] = lenz;
                                            }

                                            // The tick's three reads must agree, or the tick ends
                                            // without recording anything; a failed read bypasses
                                            // this check, so -1 is always recorded.
                                            if (lenzReads[0] != lenzReads[1] || lenzReads[1] != lenzReads[2]) {
                                                if (lenz != -1)
                                                    return;
                                            }

                                            // Recorded values accumulate across ticks and every
                                            // third one triggers an evaluation. A group is
                                            // accepted when all three agree, or at once when the
                                            // latest value is -1; an accepted value different from
                                            // mPrevLenz becomes the new lens, sets the USB
                                            // connection state and is reported through
                                            // onLenseDetect.
                                            mArTempLenz.add(lenz);
                                            if (mArTempLenz.size() >= 3) {
                                                if ((mArTempLenz.get(0) == mArTempLenz.get(1) && mArTempLenz.get(1) == mArTempLenz.get(2)) || lenz == -1) {
                                                    if (mPrevLenz != lenz) {
                                                        mPrevLenz = lenz;
                                                        setConnectionState(CONNECTION_STATE.CONNECTION_STATE_USB);
                                                        onLenseDetect(getLenzAdcString(lenz));
                                                    }
                                                }
                                                // After each group of three, the moisture switch is
                                                // reapplied from mPrevLenz. The body-temperature and
                                                // temperature lenses turn it off and pulse the
                                                // sensor bit; every other value, including -1,
                                                // turns it on.
                                                mArTempLenz.clear();

                                                //렌즈가 5, 6번이면 모이스처 OFF
                                                if (mPrevLenz == LENZ_BODY_TEMP || mPrevLenz == LENZ_TEMP) {
                                                    switchMoistureI2C(false);

                                                    //잠시 켰다가
                                                    waitForSensor(20);
                                                    Thread.sleep(50);

                                                    //끔!!
                                                    offSensor();
                                                } else {
                                                    //모이스처 적용
                                                    switchMoistureI2C(true);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            mIsNowKeyReading = false;
                                        }
                                    }
                                }, 0, KEY_SLEEP_TIMER);
/////////////////////////////////////////////////////////////////////////////////////
                            } catch (Exception e) {
                                Log.e("SENSOR", e.toString(), e);
                            }
                        }
                    }).start();
                }
            });
        }

        // Resets the lens to -1 and reports "NONE" for any disconnected device, but closes and
        // clears mLeftCamera only when the device is the open camera. The state becomes
        // disconnected unless it currently shows Wi-Fi or a Wi-Fi connection attempt. The key
        // timer keeps running and idles on the null camera.
        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:" + device);

            mPrevLenz = -1;

            onLenseDetect("NONE");

            if (mLeftCamera != null && device.equals(mLeftCamera.getDevice())) {
                try {
                    mLeftCamera.close();
                    mLeftCamera.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLeftCamera = null;
            }

            if(getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_WIFI && getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_WIFI_CONNECTING) {
                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.v(TAG, "onDettach:" + device);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Last key code reported DOWN, 0 when no key is held; it is a long, so the key-up lookup goes
     * through the long getKeyByCode.
     */
    private long mPrevKey = 0;
    /**
     * True only while a timer tick runs; the temperature readers spin on it after taking the key
     * lock.
     */
    private boolean mIsNowKeyReading = false;
    /**
     * The key and lens polling timer, one per connection: replaced in onConnect and cancelled in
     * clear.
     */
    private Timer mKeyReadTimer = null;

    private boolean mIsAckReceived = true;
    /**
     * True from sendRegister() until its upload thread finishes.
     */
    private boolean mIsSendRegistering = false;

    private int mCurrentResolution = 0;

    /**
     * LED number last selected by turnLED; sendCamMode passes it to useLENC and getLight and
     * builds its file names from it.
     */
    private int mLastNumber = 0;
    private static final int LOOP_MAX = 50;

    /**
     * Lens values from agreeing ticks, cleared after every group of three.
     */
    ArrayList<Integer> mArTempLenz = new ArrayList<Integer>();

    /**
     * Gates frame copying in the frame callback; startPreview sets it and stopPreview clears it.
     */
    private boolean mIsPreview = false;

    private boolean mIsIdleMoisture = false;

    private static final int MOISTURE_DEFAULT = 13500;

    /**
     * The current moisture thread, replaced by each doHydration call.
     */
    private Thread mMoistureThread = null;

    private boolean mReadI2CEnded = true;
    /**
     * Set to -1 when a readI2C transaction throws; the return value carries the same -1.
     */
    private int mReadI2CResult = -1;

    private boolean mWriteI2CEnded = true;
    private int mWriteI2CResult = -1;

    /**
     * Set around multi-step device sequences so key-timer ticks that start meanwhile skip their
     * polls; readI2C itself does not check it.
     */
    private boolean mIsKeyLocked = false;

}
