/*
 * Mutable, serializable holder for one decode result, filled by MultiFormatCodeProcessor.getData.
 * Every result gets a state. Decoded codes also get format, message and origin, and regular-origin
 * codes whose parameters decode also carry params and encodedParams.
 */
package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResult;

import java.io.Serializable;

/**
 * Object used for bringing information about the codes scanned
 */

public class BarcodeData implements Serializable {
	
	private EncodedParams encodedParams;
	/**
	 * Integers decoded from the code's extended id, and encodedParams is the ConfigReader view of
	 * the same array.
	 */
	private int[] params;
	private String message;
	/**
	 * Set on every getData path. For UNREADABLE results every other field stays null.
	 */
	private CodeState state;
	private MatcherResult matcherResult;
	private BarcodeFormatST barcodeFormat;
	private CodeOrigin origin;
	
	public BarcodeFormatST getBarcodeFormat() {
		return barcodeFormat;
	}
	
	public EncodedParams getEncodedParams() {
		return encodedParams;
	}
	public MatcherResult getMatcherResult() {
		return matcherResult;
	}
	
	public String getMessage() {
		return message;
	}
	
	public CodeOrigin getOrigin() {
		return origin;
	}
	
	public int[] getParams() {
		return params;
	}
	
	public CodeState getState() {
		return state;
	}
	
	public void setBarcodeFormat(BarcodeFormatST barcodeFormat) {
		this.barcodeFormat = barcodeFormat;
	}
	public void setEncodedParams(EncodedParams encodedParams) {
		this.encodedParams = encodedParams;
	}
	public void setMatcherResult(MatcherResult matcherResult) {
		this.matcherResult = matcherResult;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setOrigin(CodeOrigin origin) {
		this.origin = origin;
	}
	
	public void setParams(int[] params) {
		this.params = params;
	}
	
	public void setState(CodeState state) {
		this.state = state;
	}
	
	
	
}
