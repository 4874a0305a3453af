/*
 * Thin wrappers over android.util.Log that prefix tags with "Indoor_" and format messages with
 * String.format. Each level method checks isLoggable first; since it returns false, every call
 * returns 0 without writing anything.
 */
package com.evlabex.indoor.util;

import android.util.Log;

public class IndoorLog {
    private static final String tag = IndoorLog.class.getSimpleName();

    /**
     * Returns Log.v's result when logging is allowed, otherwise 0.
     */
    public static int verbose(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.VERBOSE)) {
            return Log.v(prefixTag(tag), format(msg, args));
        }

        return 0;
    }

    public static int warn(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.WARN)) {
            return Log.w(prefixTag(tag), format(msg, args));
        }

        return 0;
    }

    public static int error(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.ERROR)) {
            return Log.e(prefixTag(tag), format(msg, args));
        }

        return 0;
    }

    private static boolean isLoggable(String tag, int level) {
        return false;  // logging is disabled
    }

    /**
     * A null format falls back to the bare prefix; if formatting throws, the raw format and each
     * argument's toString are joined instead so the call still yields text.
     */
    private static String format(String format, Object... args) {
        try {
            return String.format(format != null ? format : prefixTag(""), args);
        } catch (RuntimeException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("format: " + format);
            builder.append(" args: ");
            for (Object arg : args) {
                builder.append(arg.toString() + ", ");
            }
            return builder.toString();
        }
    }

    private static String prefixTag(String tag) {
        return "Indoor_" + tag;
    }
}
