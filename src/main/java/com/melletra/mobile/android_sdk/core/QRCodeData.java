/*
 * Adds image measurements and geometry to a decode result: blur, glare and size scores, QR size,
 * corner points, crop offsets, base and crop images, and pose info. setCropResult routes a crop
 * into the matching fields by its crop type.
 */
package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.core.metrics.PoseInfo;
import com.melletra.mobile.android_sdk.def.CropType;

/**
 * Extended and packed version of BarcodeData
 */

public class QRCodeData extends BarcodeData {

	private float blurScore;
	private float glareProportion;
	private float sizeProportion;
	private int qrSize;
	private FPoint[] corners;
	private int[] cropOffsets;
	private SimpleImage baseImage;
	private SimpleImage cropImage;
	private PoseInfo angleInfo;
	
	public PoseInfo getAngleInfo() {
		return angleInfo;
	}
	
	public SimpleImage getBaseImage() {
		return baseImage;
	}
	
	public float getBlurScore() {
		return blurScore;
	}
	
	public FPoint[] getCorners() {
		return corners;
	}
	
	public SimpleImage getCropImage() {
		return cropImage;
	}
	
	public int[] getCropOffsets() {
		return cropOffsets;
	}

	public float getGlareProportion() {
		return glareProportion;
	}
	
	public int getQrSize() {
		return qrSize;
	}
	
	public float getSizeProportion() {
		return sizeProportion;
	}
	
	public void setAngleInfo(PoseInfo angleInfo) {
		this.angleInfo = angleInfo;
	}
	
	public void setBaseImage(SimpleImage baseImage) {
		this.baseImage = baseImage;
	}
	
	public void setBlurScore(float blurScore) {
		this.blurScore = blurScore;
	}
	
	public void setCorners(FPoint[] corners) {
		this.corners = corners;
	}
	
	public void setCropImage(SimpleImage cropImage) {
		this.cropImage = cropImage;
	}
	
	public void setCropOffsets(int[] cropOffsets) {
		this.cropOffsets = cropOffsets;
	}

	/**
	 * A QR crop replaces baseImage and takes its corners from the new pattern centers, which are
	 * null when the CropResult was built without them. Any other crop type fills cropImage
	 * instead. Both branches overwrite cropOffsets, so the offsets always come from the last crop
	 * set.
	 */
	public void setCropResult(CropResult cropResult){
		if(cropResult.getCropType()== CropType.QR){
			this.baseImage = cropResult.getCrop();
			this.corners = cropResult.getNewPatternCenters();
			this.cropOffsets = cropResult.getOffsets();
		}
		else {
			this.cropImage = cropResult.getCrop();
			this.cropOffsets = cropResult.getOffsets();
		}
	}
	
	public void setGlareProportion(float glareProportion) {
		this.glareProportion = glareProportion;
	}
	
	public void setQrSize(int qrSize) {
		this.qrSize = qrSize;
	}
	
	public void setSizeProportion(float sizeProportion) {
		this.sizeProportion = sizeProportion;
	}
	
}
