/*
 * Routes failure reports, with optional stack traces, to one optional process-wide interceptor;
 * with no interceptor set, every report is discarded.
 */
package com.melletra.mobile.android_sdk.util;

import android.util.Log;

public class STLogger {

    public interface Interceptor {
        void onIntercept(final String tag, final String msg, final String tb, final String fullMsg);
    }

    private static Interceptor sInterceptor;

    private STLogger() {
    }

    private static String format(String tag, String msg, String tb) {
        // Null parts print as the text null; e.g. wtf("T", "m") yields T, m and null on three
        // lines.
        return String.format("%s\n%s\n%s", tag, msg, tb);
    }

    private static String getStackString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * The interceptor is cleared while it runs so a report raised from inside its own callback is
     * dropped rather than recursing, then put back; the class lock serialises callbacks, and a
     * setInterceptor call made from within a callback is overwritten on return.
     */
    private synchronized static void intercept(final String tag, final String msg, final String tb, final String fullmsg) {
        if (sInterceptor == null) {
            return;
        }
        Interceptor tmp = sInterceptor;
        sInterceptor = null;
        tmp.onIntercept(tag, msg, tb, fullmsg);
        sInterceptor = tmp;
    }

    public synchronized static void restoreDefaultSetting() {
        sInterceptor = null;
    }

    public synchronized static void setInterceptor(Interceptor interceptor) {
        sInterceptor = interceptor;
    }

    public static void wtf(String tag, String msg) {
        intercept(tag, msg, null, format(tag, msg, null));
    }

    public static void wtf(String tag, String msg, Throwable t) {
        final String tb = getStackString(t);
        intercept(tag, msg, tb, format(tag, msg, tb));
    }

    public static void wtf(String tag, Throwable t) {
        final String tb = getStackString(t);
        intercept(tag, null, tb, format(tag, null, tb));
    }
}
