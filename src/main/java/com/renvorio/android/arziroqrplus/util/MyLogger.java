/*
 * Offers logging methods whose bodies are all empty, so calls to them produce no output.
 */
package com.renvorio.android.arziroqrplus.util;

public class MyLogger {

    public static void d(String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }
}
