package com.renvorio.android.arziroqrplus.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file at path. A null or empty path, or a file that was never written, gives
     * false.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
