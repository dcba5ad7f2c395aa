package com.google.zxing;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Stand-in for the patched ZXing's ResultQR, which can't be had: a stock QR Result with the size
 * of its symbol in modules, found from the number of data codewords at the result's EC level.
 */
public class ResultQR {
    private final Result result;
    private final int qrSize;

    public ResultQR(Result result) {
        this.result = result;
        int qrSize = 0;
        Object level = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        for (int v = 1; level != null && result.getRawBytes() != null && v <= 40 && qrSize == 0; v++) {
            Version version = Version.getVersionForNumber(v);
            Version.ECBlocks blocks = version.getECBlocksForLevel(ErrorCorrectionLevel.valueOf(level.toString()));
            if (version.getTotalCodewords() - blocks.getTotalECCodewords() == result.getRawBytes().length) {
                qrSize = version.getDimensionForVersion();
            }
        }
        this.qrSize = qrSize;
    }

    /**
     * What the patched QRCodeMultiReader.decodeMultipleQR returned for stock results.
     */
    public static ResultQR[] of(Result[] results) {
        ResultQR[] out = new ResultQR[results.length];
        for (int i = 0; i < results.length; i++) {
            out[i] = new ResultQR(results[i]);
        }
        return out;
    }

    public Result getResult() {
        return result;
    }

    public int getQrSize() {
        return qrSize;
    }
}
