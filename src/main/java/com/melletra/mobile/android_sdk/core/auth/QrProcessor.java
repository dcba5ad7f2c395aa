/*
 * Finds QR codes in a luminance frame, keeps the first one with its corners, text and size, and
 * classifies it with the URL matcher. getQrData drives the flow: decodeLuminance reads the frame
 * and an optional check demands four non-null corner points. The corners are then scaled back by
 * the given factor and the text goes to UrlMatcher. For REGULAR codes, decodeMessage unpacks the
 * extended id and ConfigReader turns it into EncodedParams. The overloads supply scale 1 or the
 * default corner check, and getQrContent maps a state left unset to OK.
 */
package com.melletra.mobile.android_sdk.core.auth;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultQR;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat;
import com.melletra.mobile.android_sdk.core.decoding.ParameterException;
import com.melletra.mobile.android_sdk.core.decoding.QRContentEncoder;
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.util.UrlMatcher;

public class QrProcessor {
	private static ResultQR decodeLuminance(int width, int height, byte[] data) {
		// The bytes are read as the luminance plane of the whole frame, with no crop, no mirroring
		// and no rotation.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeMultiReader reader = new QRCodeMultiReader();
		ResultQR[] rawResults;
		ResultQR qrResult = null;
		try {
			rawResults = ResultQR.of(reader.decodeMultiple(bitmap));
			if (rawResults == null || rawResults.length == 0) {
				return null;
			}
			// Only the first code found is used, and any others in the frame are ignored.
			qrResult = rawResults[0];
		} catch (Exception ex) {
			// Exceptions, including the case where no code is found, leave qrResult null, which
			// getQrData reports as UNREADABLE.
			System.err.println(ex.toString());
		}
		return qrResult;
	}

	private static boolean checkReadabilityAndCorners(ResultQR rawResult) {

		if (rawResult != null && rawResult.getResult() != null
				&& rawResult.getResult().getResultPoints() != null
				&& rawResult.getResult().getResultPoints().length >= 4)
			return checkCorners(rawResult.getResult().getResultPoints());
		return false;
	}

	private static boolean checkCorners(ResultPoint[] resultPoints) {
		for (ResultPoint p : resultPoints) {
			if (p == null)
				return false;
		}
		return true;
	}

	private static int[] decodeMessage(String extendedId) {
		if (extendedId == null) {
			return null;
		}
		String encodedContent;
		try {
			// Same unpacking as in QrAnd1DProcessor: ten characters come off each end, a
			// two-character version picks the layout, and any failure gives null.
			encodedContent = extendedId.substring(10,
					extendedId.length() - 10);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		QRContentEncoder encoder = new QRContentEncoder(
				EncodingFormat.QR_LIMITED_ALPHANUMERIC);

		try {
			int version = encoder.decode(encodedContent.substring(0, 2),
					new int[] { 10 })[0];

			return encoder.decode(encodedContent, ConfigReader.getConfig(version));
		} catch (ParameterException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static QRCodeData getQrContent(byte[] data, int width, int height,
			boolean checkCorners) {
		QRCodeData barcodeData =  getQrData(data, width, height, 1, checkCorners);

		// getQrData sets no state for a REGULAR code whose parameters unpack and whose version is
		// not 6, so this is where that case becomes OK.
		if (barcodeData.getState() == CodeState.NOT_PROPRIETARY
				|| barcodeData.getState() == CodeState.UNREADABLE
				|| barcodeData.getState() == CodeState.NO_AUTH){
			// do nothing
		} else {
			barcodeData.setState(CodeState.OK);
		}
		return barcodeData;
	}

	public static QRCodeData getQrData(byte[] data, int width, int height,
			int scale) {
		return getQrData(data, width, height, scale, true);
	}

	private static FPoint[] getRealSizeCorners(ResultQR rawResult, int scale) {
		ResultPoint[] rawPoints = rawResult.getResult().getResultPoints();
		FPoint[] corners = new FPoint[rawPoints.length];
		for (int j = 0; j < rawPoints.length; j++) {
			// Points are found in the frame that was passed in and multiplied back by scale, so
			// with scale 2 a point at (12.5, 40) becomes (25, 80).
			corners[j] = new FPoint(rawPoints[j].getX()
					* (float) scale, rawPoints[j].getY()
					* (float) scale);
		}

		return corners;
	}

	public static QRCodeData getQrData(byte[] data, int width, int height,
			int scale, boolean needToCheckCorners) {
		QRCodeData barcodeData = new QRCodeData();
		ResultQR rawResult = decodeLuminance(width, height, data);
		if (needToCheckCorners) {
			if (!checkReadabilityAndCorners(rawResult)) {
				barcodeData.setState(CodeState.UNREADABLE);
				return barcodeData;
			}
		} else {
			if (rawResult == null || rawResult.getResult() == null) {
				barcodeData.setState(CodeState.UNREADABLE);
				return barcodeData;
			}
		}

		// Corners, text, size and format are set before matching, so NOT_PROPRIETARY results still
		// carry them.
		barcodeData.setCorners(getRealSizeCorners(rawResult, scale));
		barcodeData.setMessage(rawResult.getResult().getText());
		barcodeData.setQrSize(rawResult.getQrSize());
		barcodeData.setBarcodeFormat(BarcodeFormatST.valueOf(rawResult.getResult().getBarcodeFormat().name()));
		String rawText = rawResult.getResult().getText();

		MatcherResult matcherResult = UrlMatcher.getInstance()
				.belongsToMelleTra(rawText);
		barcodeData.setMatcherResult(matcherResult);

		barcodeData.setOrigin(matcherResult.getOrigin());
		if (!matcherResult.matches()) {
			barcodeData.setState(CodeState.NOT_PROPRIETARY);
			return barcodeData;
		}

		// Only REGULAR codes carry an encoded id to unpack, and other matching origins are marked
		// OK at once.
		if (matcherResult.getOrigin() == CodeOrigin.REGULAR) {
			int[] params = decodeMessage(matcherResult.getExtendedId());
			if (params == null) {
				barcodeData.setState(CodeState.NOT_PROPRIETARY);
				return barcodeData;
			}
			EncodedParams encodedParams = ConfigReader.getEncodedParams(params);
			barcodeData.setEncodedParams(encodedParams);
			barcodeData.setParams(params);
			// Parameters of version 6 are marked NO_AUTH, while any other version sets no state
			// here and is left for getQrContent to settle.
			if (encodedParams != null
					&& encodedParams.getVersion() == 6) {
				barcodeData.setState(CodeState.NO_AUTH);
			}
		} else {
			barcodeData.setState(CodeState.OK);
		}

		return barcodeData;
	}

	public static QRCodeData getQrData(SimpleImage img, int scale) {
		// The call goes through the four-argument overload, so the corner check is always on.
		return getQrData(img.getData(), img.getWidth(), img.getHeight(), scale);
	}
}
