package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.def.CropType;

/**
 * A bundle of a crop, its offsets in the original image, the new pattern centers and the crop type.
 */
public class CropResult {

	/**
	 * offsets place the crop within the original image.
	 */
	private SimpleImage crop;
	private int[] offsets;
	private FPoint[] newPatternCenters;
	private CropType cropType;
	
	public CropResult(SimpleImage crop, int[] offsets, FPoint[] newPatternCenters, CropType cropType) {
		this.crop = crop;
		this.offsets = offsets;
		this.newPatternCenters = newPatternCenters;
		this.cropType = cropType;
	}
	
	/**
	 * Leaves newPatternCenters null; for a QR crop, QRCodeData.setCropResult copies that null into
	 * corners.
	 */
	public CropResult(SimpleImage crop, int[] offsets, CropType cropType) {
		this.crop = crop; 
		this.offsets = offsets;
		this.cropType = cropType;
	}
	

	public SimpleImage getCrop() {
		return crop;
	}

	public CropType getCropType() {
		return cropType;
	}

	public FPoint[] getNewPatternCenters() {
		return newPatternCenters;
	}
	
	public int[] getOffsets() {
		return offsets;
	}
	
}
