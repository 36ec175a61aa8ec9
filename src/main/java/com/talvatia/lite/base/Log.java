/*
 * Wraps android.util.Log so that each verbose, error, info and debug call is dropped unless
 * LiteCamera.USE_LOG is true, which setLogOn switches at run time.
 */
package com.talvatia.lite.base;

public class Log {

    public static void v(String tag, String msg) {
        if (LiteCamera.USE_LOG)
            android.util.Log.v(tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        if (LiteCamera.USE_LOG)
            android.util.Log.e(tag, msg, e);
    }

    public static void i(String tag, String msg) {
        if (LiteCamera.USE_LOG)
            android.util.Log.i(tag, msg);
    }


    public static void d(String tag, String msg) {
        if (LiteCamera.USE_LOG)
            android.util.Log.d(tag, msg);
    }
}
