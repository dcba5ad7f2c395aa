package com.melletra.mobile.android_sdk.core.blur;

import java.util.ArrayList;

/**
 * Secure-graphic blur from the edge sharpness around the detected markers, on the QR scale with
 * the marker radius in place of the module: 50 times the radius over the edge width.
 */
public class BlurDetector2D {

    public static BlurData testBlur(byte[] cropData, int cropWidth, ArrayList<SecureGraphicProcessor.Candidate> markers, int markerSizePx, int threshold) {
        int size = Math.max(markerSizePx, 2);
        float sum = 0;
        for (SecureGraphicProcessor.Candidate marker : markers) {
            sum += BlurDetector.edgeSharpness(cropData, cropWidth, marker.getPoint().x, marker.getPoint().y, size);
        }
        return new BlurData(markers.isEmpty() ? 0 : 25 * size * sum / markers.size(), threshold);
    }
}
