/*
 * Writes debug and error messages under one tag, each prefixed with the calling method's name and
 * suffixed with that caller's file and line read from the current stack trace.
 */
package com.norlania.sdk.util;

import android.util.Log;

public class LogUtil {


    private  static String TAG = "LSFSDK";

    /**
     * Fixed stack frame index read directly inside debug and error. Calling them through another
     * helper method would report the helper instead of the real caller.
     */
    private static final int INDEX = 3;

    public static void debug(String message){
        StackTraceElement caller = Thread.currentThread().getStackTrace()[INDEX];

        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(caller.getMethodName()).append("]");
        sb.append(message);
        sb.append(" (").append(caller.getFileName()).append(":").append(caller.getLineNumber()).append(")");
        Log.d(TAG,sb.toString());
    }

    public static void error(String message){
        StackTraceElement caller = Thread.currentThread().getStackTrace()[INDEX];

        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(caller.getMethodName()).append("]");
        sb.append(message);
        sb.append(" (").append(caller.getFileName()).append(":").append(caller.getLineNumber()).append(")");
        Log.e(TAG,sb.toString());
    }
}
