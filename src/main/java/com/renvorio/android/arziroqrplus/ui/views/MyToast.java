/*
 * Static helpers show a short-duration toast from text or a string resource, building plain Toast
 * instances rather than MyToast.
 */
package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class MyToast extends Toast {

    public MyToast(Context context) {
        super(context);
    }


    public static void shortShow(Context context, CharSequence msg) {
        // A null context shows nothing.
        if (context != null) {
            Toast.makeText(context, msg
                    , Toast.LENGTH_SHORT).show();
        }
    }

    public static void shortShow(Context context, @StringRes int msgId) {
        Toast.makeText(context, msgId
                , Toast.LENGTH_SHORT).show();
    }
}
