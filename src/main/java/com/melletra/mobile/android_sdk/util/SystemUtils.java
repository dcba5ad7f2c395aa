package com.melletra.mobile.android_sdk.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class SystemUtils {

    /** Size in pixels of the default display, in its current orientation. */
    public static Point getDefaultDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
