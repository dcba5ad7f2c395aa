/*
 * Compares dotted major.minor.patch versions given as arrays of numeric strings, such as the app's
 * own version split on dots. compareVers orders them by major, then minor, then patch, and uses
 * the three get helpers to turn each part into an int.
 */
package com.renvorio.android.arziroqrplus.util;

import android.text.TextUtils;

public class STAppVerCheckUtil {


    public static String CURRENT_APP_VER_STR = "1.2.14";
    /**
     * The dot is escaped because split takes a regex, so 1.2.14 becomes {1, 2, 14}.
     */
    public static String[] CURRENT_APP_VER_ARR = CURRENT_APP_VER_STR.split("\\.");

    /**
     * Tells how the first version stands against the second, and gives ERROR if either array has
     * fewer than three parts. Parts compare as numbers, not as text: 1.2.14 against 1.10.0 ties on
     * major, then 2 < 10 gives LOWER.
     */
    public static EVerCompareResultType compareVers(String[] verStr1, String[] verStr2) {
        EVerCompareResultType result = EVerCompareResultType.ERROR;
        if (verStr1.length >= 3 && verStr2.length >= 3) {
            if (getVerMajorInt(verStr1) > getVerMajorInt(verStr2)) {
                result = EVerCompareResultType.HIGHER;
            } else if (getVerMajorInt(verStr1) == getVerMajorInt(verStr2)) {
                if (getVerMinorInt(verStr1) > getVerMinorInt(verStr2)) {
                    result = EVerCompareResultType.HIGHER;
                } else if (getVerMinorInt(verStr1) == getVerMinorInt(verStr2)) {
                    if (getVerPatchInt(verStr1) > getVerPatchInt(verStr2)) {
                        result = EVerCompareResultType.HIGHER;
                    } else if (getVerPatchInt(verStr1) == getVerPatchInt(verStr2)) {
                        result = EVerCompareResultType.EQUAL;
                    } else result = EVerCompareResultType.LOWER;
                } else result = EVerCompareResultType.LOWER;
            } else result = EVerCompareResultType.LOWER;

            return result;
        } else {
            return result;
        }
    }

    public static int getVerMajorInt(String[] verStr) {
        // A part that is missing, empty or not an integer becomes -1, so it ranks below every real
        // part value.
        int ver = -1;
        try {
            if (!TextUtils.isEmpty(verStr[0]) && !TextUtils.isEmpty(verStr[0])) {
                ver = Integer.parseInt(verStr[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }

    public static int getVerMinorInt(String[] verStr) {
        int ver = -1;
        if (verStr.length >= 2) {
            try {
                if (!TextUtils.isEmpty(verStr[1]) && !TextUtils.isEmpty(verStr[1])) {
                    ver = Integer.parseInt(verStr[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ver;
    }

    public static int getVerPatchInt(String[] verStr) {
        int ver = -1;
        if (verStr.length >= 3) {
            try {
                if (!TextUtils.isEmpty(verStr[2]) && !TextUtils.isEmpty(verStr[2])) {
                    ver = Integer.parseInt(verStr[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ver;
    }

    enum EVerCompareResultType {
        HIGHER,/*大*/
        EQUAL,/*等*/
        LOWER,/*小*/
        ERROR
    }
}
