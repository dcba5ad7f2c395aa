/*
 * Supplies fixed version info for testing by parsing the embedded JSON string with Gson into a
 * VersionInfo.
 */
package com.renvorio.android.arziroqrplus.testdata;

import com.google.gson.Gson;
import com.melletra.mobile.android_api.model.QA.VersionInfo;

public class TDForceUpdateJson {
    /**
     * Holds per-app entries under the android key, each with latest, minimum and obsolete
     * versions.
     */
    public static String VERSIONINFO =  "{\"android\":{\"ste\":{\"latest\":\"2.0.0\",\"minimum\":\"1.5.1\",\"obsolete\":[\"1.1.0\"]},\"ae\":{\"latest\":\"2.8.0\",\"minimum\":\"2.5.0\",\"obsolete\":[\"2.4.0\"]},\"dupont\":{\"latest\":\"1.2.0\",\"minimum\":\"1.1.0\",\"obsolete\":[\"1.1.2\"]}}}";
    public static VersionInfo getTestData(){
        // Starting from an empty instance means a parse failure still returns a non-null object.
        VersionInfo ans =new VersionInfo();
        try {
            Gson gson = new Gson();
            ans = gson.fromJson(VERSIONINFO ,VersionInfo.class);
        } catch (Exception e) {
            e.printStackTrace();;
        }
        return ans;
    }
}
