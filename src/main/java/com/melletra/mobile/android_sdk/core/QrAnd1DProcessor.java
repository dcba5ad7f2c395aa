/*
 * Decodes a camera frame as a QR or one-dimensional barcode and, when the decoded text matches the
 * URL matcher, unpacks the embedded identifier into an int array of parameters. getData drives the
 * flow: decodeLuminance turns the frame a quarter turn clockwise and runs the shared reader, the
 * text goes to UrlMatcher, and decodeParams unpacks the extended id. Each failing step ends the
 * call with its own CodeState. The single static reader and its hints are set up once, when the
 * class loads, and every call reuses them.
 */
package com.melletra.mobile.android_sdk.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat;
import com.melletra.mobile.android_sdk.core.decoding.ParameterException;
import com.melletra.mobile.android_sdk.core.decoding.QRContentEncoder;
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.util.UrlMatcher;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QrAnd1DProcessor {
	/**
	 * One reader serves the whole class; the static block below gives it its hints, and
	 * decodeWithState reuses them instead of resetting them for each frame.
	 */
	private static MultiFormatReader multiFormatReader = new MultiFormatReader();
	static {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.UPC_A);
		formats.add(BarcodeFormat.UPC_E);
		formats.add(BarcodeFormat.EAN_8);
		formats.add(BarcodeFormat.EAN_13);
		formats.add(BarcodeFormat.CODE_39);
		formats.add(BarcodeFormat.CODE_93);
		formats.add(BarcodeFormat.CODE_128);
		formats.add(BarcodeFormat.ITF);
		formats.add(BarcodeFormat.RSS_14);
		formats.add(BarcodeFormat.RSS_EXPANDED);
		formats.add(BarcodeFormat.QR_CODE);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		// TRY_HARDER makes ZXing spend more time on each frame so that it finds codes more often.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		multiFormatReader.setHints(hints);
	}

	private static Result decodeLuminance(int width, int height, byte[] data) {
		RotatedLuminanceSource source = new RotatedLuminanceSource(width, height,
				data);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result rawResult = null;
		try {
			// Any failure, including ZXing finding no code, is printed and leaves null, which
			// getData reports as UNREADABLE.
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (Exception ex) {
			System.err.println(ex.toString());
		}
		return rawResult;
	}

	private static int[] decodeParams(String extendedId) {
		if (extendedId == null) {
			return null;
		}
		String encodedContent;
		try {
			// Ten characters come off each end, so an id shorter than 20 characters throws and
			// gives null; a 30-character id keeps its characters 10 to 19.
			encodedContent = extendedId.substring(10,
					extendedId.length() - 10);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		QRContentEncoder encoder = new QRContentEncoder(
				EncodingFormat.QR_LIMITED_ALPHANUMERIC);

		try {
			// The first two characters are decoded with the one-entry layout {10} to read a
			// version, and that version picks the full layout from ConfigReader; content shorter
			// than two characters throws here and also ends in null.
			int version = encoder
					.decode(encodedContent.substring(0, 2), new int[] { 10 })[0];

			return encoder.decode(encodedContent, ConfigReader.getConfig(version));
		} catch (ParameterException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static BarcodeData getData(byte[] data, int width, int height) {
		BarcodeData barcodeData = new BarcodeData();
		Result rawResult = decodeLuminance(width, height, data);
		if (rawResult == null) {
			barcodeData.setState(CodeState.UNREADABLE);
			return barcodeData;
		}
		// Enum.valueOf throws if BarcodeFormatST has no constant with the same name, so it must
		// cover every format listed in the hints.
		barcodeData.setBarcodeFormat(BarcodeFormatST.valueOf(rawResult.getBarcodeFormat().name()));
		barcodeData.setMessage(rawResult.getText());
		String rawText = rawResult.getText();

		MatcherResult matcherResult = UrlMatcher.getInstance()
				.belongsToMelleTra(rawText);
		if (!matcherResult.matches()) {
			barcodeData.setState(CodeState.NOT_PROPRIETARY);
			return barcodeData;
		}
		// A matching URL whose id cannot be unpacked is reported in the same way as a foreign
		// code.
		int[] params = decodeParams(matcherResult.getExtendedId());
		if (params == null) {
			barcodeData.setState(CodeState.NOT_PROPRIETARY);
			return barcodeData;
		}
		barcodeData.setParams(params);
		barcodeData.setState(CodeState.OK);
		return barcodeData;
	}

}
