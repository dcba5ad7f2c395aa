/*
 * Decodes barcodes from a raw luminance frame with ZXing and classifies the result for the scan
 * flow. The constructor turns the requested formats into ZXing hints once. getData decodes a frame
 * and checks its text with UrlMatcher. For regular-origin matches it then decodes the embedded
 * parameters with QRContentEncoder and ConfigReader to choose the CodeState.
 */
package com.melletra.mobile.android_sdk.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * MelleTra implementation using the ZXing library
 */

public class MultiFormatCodeProcessor {
	
	private ArrayList<BarcodeFormatST> formats;
	private MultiFormatReader reader;
	/**
	 * Becomes true once any requested format lies outside the four 2D formats. Frames then go
	 * through RotatedLuminanceSource instead of being read as they are.
	 */
	private boolean rotated = false;
	private boolean tryHarder;
	
	public MultiFormatCodeProcessor(ArrayList<BarcodeFormatST> formats, boolean tryHarder) {
		this.formats = formats;
		this.tryHarder = tryHarder;
		ArrayList<BarcodeFormatST> set2D = new ArrayList<>(Arrays.asList(BarcodeFormatST
				.AZTEC, BarcodeFormatST.DATA_MATRIX,
				BarcodeFormatST.MAXICODE, BarcodeFormatST.QR_CODE));
		ArrayList<BarcodeFormat> zxingFormats = new ArrayList<>();
		for(BarcodeFormatST format : formats) {
			// Relies on BarcodeFormatST constants sharing ZXing's names, and a name with no match
			// makes valueOf throw IllegalArgumentException.
			zxingFormats.add(BarcodeFormat.valueOf(format.name()));
			if(!rotated && !set2D.contains(format)) {
				rotated=true;
			}
		}
		Map<DecodeHintType, Object> hint = new EnumMap<>(DecodeHintType.class);
		hint.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
		hint.put(DecodeHintType.TRY_HARDER, tryHarder);	
		reader = new MultiFormatReader();
		reader.setHints(hint);		
	}
	
	private Result decodeFrame(int width, int height, byte[] data) {
		LuminanceSource sourceRaw;
		if(!rotated) {
			// Reads the leading width*height bytes as the luminance plane, cropping to the whole
			// frame without a horizontal flip.
			sourceRaw = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		} else {
			sourceRaw = new RotatedLuminanceSource(width, height, data);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(sourceRaw));
		Result res = null;
		try {
			// decodeWithState reuses the hints set in the constructor. Any exception, including
			// ZXing's not-found when the frame holds no code, is printed and becomes null.
			res = reader.decodeWithState(bitmap);			
		} catch(Exception ex) {
			System.err.println(ex.toString());
		}
		return res;
	}
	
	/**
	 * 
	 * @param message is the message after a match with MelleTra URL
	 * @return the decoded parameters, or null if they cannot be decoded
	 */
	private int[] decodeParams(String message) {
		if(message != null) {
			String extId = null;
			try {
				// Drops ten characters from each end, so a 30-character id keeps indices 10 to 19.
				// Under 20 characters, begin exceeds end and the catch returns null. Exactly 20
				// leaves an empty string, whose two-character prefix then throws in the next try.
				extId = message.substring(10, message.length()-10);
			} catch(IndexOutOfBoundsException ex) {
				return null;
			}
			QRContentEncoder enc = new QRContentEncoder(EncodingFormat.QR_LIMITED_ALPHANUMERIC);
			try {				
				// The first two characters, decoded with the array {10}, give the version that
				// selects ConfigReader's layout for decoding the whole id.
				int version = enc.decode(extId.substring(0,2), new int[]{10})[0];
				return enc.decode(extId, ConfigReader.getConfig(version));
			} catch(ParameterException e) {
				e.printStackTrace();				
				return null;
			} catch(Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Method to attempt at extracting data from one image.
	 * @param sourceImage Image to extract the data from
	 * @param width width of the image
	 * @param height height of the image
	 * @return The data extracted from the image; its state is UNREADABLE if no code could be decoded
	 */
	public BarcodeData getData(byte[] sourceImage, int width, int height){
		BarcodeData data = new BarcodeData();		
		Result result = decodeFrame(width, height, sourceImage); //QR parse
		if (result == null) {		    
		    data.setState(CodeState.UNREADABLE);
		    return data;
		}	
		data.setBarcodeFormat(BarcodeFormatST.valueOf(result.getBarcodeFormat().name()));
		data.setMessage(result.getText());
		String qrText = result.getText();
		MatcherResult match = UrlMatcher.getInstance().belongsToMelleTra(qrText);
		data.setOrigin(match.getOrigin());
		// A text that does not match is NOT_PROPRIETARY, but its format, message and origin stay
		// set.
		if(!match.matches()) {
			data.setState(CodeState.NOT_PROPRIETARY);
			return data;
		}
		if(match.getOrigin() == CodeOrigin.REGULAR) {
			// Passes the matcher's extended id, not the full text. Undecodable parameters also
			// count as NOT_PROPRIETARY.
			int[] parameters = decodeParams(match.getExtendedId()); // SGV
			if(parameters == null) {
				data.setState(CodeState.NOT_PROPRIETARY);
				return data;
			} else {							
				EncodedParams pars = ConfigReader.getEncodedParams(parameters);
				data.setEncodedParams(pars);
				data.setParams(parameters);
				// Version 6 parameters give NO_AUTH, which ThreeStepsFlowController does not act
				// on. A null EncodedParams still counts as OK.
				if(pars != null && pars.getVersion() == 6) {
					data.setState(CodeState.NO_AUTH);
				}
				else{
					data.setState(CodeState.OK);
				}
			}		
		}
		else {
			// A match of any non-regular origin is OK without parameter decoding.
			data.setState(CodeState.OK);
		}
		return data;
	}

	public ArrayList<BarcodeFormatST> getFormats() {
		return formats;
	}

	public boolean isTryHarder() {
		return tryHarder;
	}
	
}
