/*
 * Loads per-device camera scanning settings: the constructor sets defaults, reads a bundled JSON
 * resource, applies the first adjustment whose model list matches this device, and then records
 * support and zoom-consistency flags from PhoneCompatibilityManager. All work happens once in the
 * constructor; the getters only return the stored results, and any value not found for this model
 * keeps its default.
 */
package com.melletra.mobile.android_sdk.util;

import android.content.Context;
import android.os.Build;

import com.melletra.mobile.android_sdk.R;
import com.melletra.mobile.android_sdk.def.CameraApiVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ModelSettingsLoader {

    private float minCaptureResolution;
    private int qrBlurThresh;
    private int markerBlurThresh;
    private CameraApiVersion enforcedCameraApi;
    private boolean useDummyOutput;
    private String desiredCameraId;
    private String desiredPhysicalCameraId;
    private boolean supported;
    private boolean zoomConsistent;

    /**
     * These defaults (1400 resolution, blur thresholds of 90, no enforced camera API) survive
     * whenever the resource is missing, malformed or lists no matching model; the desired camera
     * ids stay null and the boolean flags stay false.
     */
    public ModelSettingsLoader(Context context) {
        minCaptureResolution = 1400f;
        qrBlurThresh = 90;
        markerBlurThresh = 90;
        enforcedCameraApi = CameraApiVersion.NONE;

        readModelSettings(context);
    }

    /**
     * Lines are concatenated with no separator, so the JSON must not rely on line breaks inside
     * strings; on an IOException the text read so far, possibly empty, is returned.
     */
    private String getJsonFromAssets(Context context) {
        StringBuilder sb = new StringBuilder();
        String line;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.per_model_settings);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Expects a top-level object, or an array whose first element is that object, holding an
     * adjustments array; any other top-level value returns without changes. A JSONException from a
     * missing key or wrong type stops parsing and leaves whatever was already set.
     */
    private void parse(String json) {
        boolean match = false;

        String modelName = Build.MODEL;
        // Any "SAMSUNG-" text is removed so entries are compared against the bare model, e.g.
        // "SAMSUNG-SM-N900A" becomes "SM-N900A".
        if (modelName.contains("SAMSUNG-")) {
            modelName = modelName.replace("SAMSUNG-", "");
        }
        JSONTokener jsonTokener = new JSONTokener(json);
        try {
            Object nextValue = jsonTokener.nextValue();
            JSONObject jsonObject;
            if (nextValue instanceof JSONObject) {
                jsonObject = (JSONObject)nextValue;
            } else if (nextValue instanceof JSONArray) {
                jsonObject = ((JSONArray)nextValue).getJSONObject(0);
            } else {
                return;
            }
            JSONArray adjustments = jsonObject.getJSONArray("adjustments");

            // Both loops stop at the first matching entry, so only the first matching adjustment
            // in file order is applied; later entries for the same model are ignored.
            for (int i = 0, adjustmentsLength = adjustments.length(); i < adjustmentsLength && !match; i++) {
                JSONObject adjustment = adjustments.getJSONObject(i);
                JSONArray modelNumbers = adjustment.getJSONArray("model_numbers");
                for (int j = 0, numbersLength = modelNumbers.length(); j < numbersLength && !match; j++) {
                    String modelNumber = modelNumbers.getString(j);

                    // An entry containing ? is a pattern in which each ? stands for exactly one
                    // character from A-Z, 0-9 or underscore; every regex metacharacter is escaped
                    // first, backslash before the rest so the escapes added afterwards are not
                    // doubled.
                    if (modelNumber.contains("?")) {
                        modelNumber = modelNumber.replace("\\", "\\\\")
                                .replace(".", "\\.")
                                .replace("^", "\\^")
                                .replace("$", "\\$")
                                .replace("*", "\\*")
                                .replace("+", "\\+")
                                .replace("-", "\\-")
                                .replace("?", "\\?")
                                .replace("(", "\\(")
                                .replace(")", "\\)")
                                .replace("[", "\\[")
                                .replace("]", "\\]")
                                .replace("{", "\\{")
                                .replace("}", "\\}")
                                .replace("|", "\\|");
                        modelNumber = "^" + modelNumber + "$";
                        // After escaping, each wildcard reads \? and becomes a character class;
                        // e.g. "SM-G99?U" turns into ^SM\-G99[A-Z_0-9]U$, which matches "SM-G991U"
                        // but not "SM-G9912U".
                        modelNumber = modelNumber.replace( "\\?" , "[A-Z_0-9]");
                        Pattern pattern = Pattern.compile(modelNumber);
                        Matcher matcher = pattern.matcher(modelName);
                        if (matcher.matches()) {
                            match = true;
                        }
                    } else {
                        // Without a ? the comparison is exact and case-sensitive.
                        match = modelNumber.equals(modelName);
                    }
                }

                if (match) {
                    // A matched adjustment must have a scanning object. Each key overrides its
                    // default only when present and not JSON null, since isNull is true both for
                    // missing keys and for explicit nulls.
                    JSONObject scanning = adjustment.getJSONObject("scanning");

                    // The resolution is read as an integer and widened to float.
                    if (!scanning.isNull("min_capture_res"))
                        setMinCaptureResolution(scanning.getInt("min_capture_res"));
                    if (!scanning.isNull("qr_blur"))
                        setQrBlurThresh(scanning.getInt("qr_blur"));
                    if (!scanning.isNull("marker_blur"))
                        setMarkerBlurThresh(scanning.getInt("marker_blur"));
                    if (!scanning.isNull("enforced_camera_api")) {
                        // A null from valueOf leaves the enforced API at its previous value.
                        CameraApiVersion apiVersion = CameraApiVersion.valueOf(scanning.getInt("enforced_camera_api"));
                        if (apiVersion != null) {
                            setEnforcedCameraApi(apiVersion);
                        }
                    }
                    if (!scanning.isNull("uses_dummy_output"))
                        setDummyOutput(scanning.getBoolean("uses_dummy_output"));
                    if (!scanning.isNull("desired_camera_id"))
                        setDesiredCameraId(scanning.getString("desired_camera_id"));
                    if (!scanning.isNull("desired_physical_camera_id"))
                        setDesiredPhysicalCameraId(scanning.getString("desired_physical_camera_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readModelSettings(Context context) {
        final String json = getJsonFromAssets(context);
        parse(json);
        // These flags come from separate comma-separated lists and are set even when JSON parsing
        // failed.
        supported = PhoneCompatibilityManager.checkPhoneCompatibility(context);
        zoomConsistent = PhoneCompatibilityManager.checkZoomConsistency(context);
    }

    private void setMinCaptureResolution(float minCaptureResolution) {
        this.minCaptureResolution = minCaptureResolution;
    }

    private void setQrBlurThresh(int qrBlurThresh) {
        this.qrBlurThresh = qrBlurThresh;
    }

    private void setMarkerBlurThresh(int markerBlurThresh) {
        this.markerBlurThresh = markerBlurThresh;
    }

    private void setEnforcedCameraApi(CameraApiVersion enforcedCameraApi) {
        this.enforcedCameraApi = enforcedCameraApi;
    }

    private void setDesiredCameraId(String id) {
        this.desiredCameraId = id;
    }

    private void setDesiredPhysicalCameraId(String id) {
        this.desiredPhysicalCameraId = id;
    }

    private void setDummyOutput(boolean useDummyOutput) {
        this.useDummyOutput = useDummyOutput;
    }

    // Getters
    public String getDesiredCameraId() {
        return desiredCameraId;
    }

    public String getDesiredPhysicalCameraId() {
        return desiredPhysicalCameraId;
    }

    public CameraApiVersion getEnforcedCameraApi() {
        return enforcedCameraApi;
    }

    public int getMarkerBlurThresh() {
        return markerBlurThresh;
    }

    public float getMinCaptureResolution() {
        return minCaptureResolution;
    }

    public int getQrBlurThresh() {
        return qrBlurThresh;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isZoomConsistent() {
        return zoomConsistent;
    }

    public boolean useDummyOutput() {
        return useDummyOutput;
    }

}
