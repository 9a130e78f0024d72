/*
 * Builds strings by appending to a StringBuilder and logs errors. concat goes through
 * concatToBuilder, whose builder a caller can keep appending to. logError writes into a builder
 * the caller owns, so that builder still holds the appended text afterwards.
 */
package app.common.text.util;

import android.util.Log;

/**
 * Small string helpers: concatenation through StringBuilder and error logging.
 */
public class StringHelper {

    /**
     * Returns a followed by b.
     */
    public static String concat(String a, String b) {
        return concatToBuilder(a, b).toString();
    }

    /**
     * Returns a new StringBuilder holding s.
     */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /**
     * Returns a new StringBuilder holding a followed by b, for further appends.
     */
    public static StringBuilder concatToBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * Appends where and the error's message to sb and logs the result with the stack trace.
     */
    public static void logError(Throwable e, StringBuilder sb, String where) {
        // Whatever sb already holds comes first. For example, sb "Load: " with where "x " gives
        // "Load: x " followed by the error message.
        sb.append(where).append(e.getMessage());
        Log.e("StringHelper", sb.toString(), e);
    }
}
