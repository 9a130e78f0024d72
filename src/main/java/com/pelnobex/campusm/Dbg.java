/*
 * Static wrappers over android.util.Log at verbose, debug, info and error level. The tag goes
 * through unchanged, and the error overload also passes the Throwable along so its stack trace is
 * logged.
 */
package com.pelnobex.campusm;

import android.util.Log;

/**
 * Debug logging onto android.util.Log. A null message is logged as "null".
 */
public class Dbg {

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
