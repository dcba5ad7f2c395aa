/*
 * Loads a JSON asset, whose file name comes from a string resource, into a static map from string
 * keys to int arrays. readConfigs reads and parses the file and stores the map, and getConfigs
 * hands it back, so readConfigs or setConfigs must run first or getConfigs returns null.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;

import com.renvorio.android.arziroqrplus.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ConfigReader {

    /**
     * Shared by every caller of the class and replaced whole on each set, never merged.
     */
    private static Map<String, int[]> configs;

    /**
     * Lines are appended with no separator, so line breaks vanish before the trim. An IOException
     * is logged, and whatever was read before it, possibly nothing, is returned.
     */
    private static String readConfigText(Context context) {
        StringBuilder sb = new StringBuilder();

        InputStream in = null;
        try {
            in = context.getAssets().open(context.getResources().getString(R.string.encoding_config_filename));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString().trim();
    }

    public static Map<String, int[]> getConfigs(Context context) {
        return configs;
    }

    public static void readConfigs(Context context) {
        ConfigReader.setConfigs(JSONHelper.jsonToMapStringIntArray(readConfigText(context)));
    }

    public static void setConfigs(Map<String, int[]> configs) {
        ConfigReader.configs = configs;
    }
}
