/*
 * Checked exception whose message joins a numeric result and an error string into one text after a
 * fixed prefix.
 */
package com.renvorio.android.arziroqrplus.network;

public class AndroidSTHttpFailException extends Exception {

    public AndroidSTHttpFailException(int result, String error) {
        super("Android [clientDisableConfig]--" + result + "--" + error);
    }
}
