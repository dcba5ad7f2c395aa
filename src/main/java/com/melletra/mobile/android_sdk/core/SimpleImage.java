/*
 * Holds a width by height grey-scale buffer with one byte per pixel in row order, and can render
 * it as an opaque Android bitmap.
 */
package com.melletra.mobile.android_sdk.core;

import android.graphics.Bitmap;

/**
 * Class for grey scale image
 *
 */
public class SimpleImage{
	private final int width;
	private final int height;
	private byte[] data;
	
	public SimpleImage(int width, int height){
		this.width = width;
		this.height = height;
		this.data = new byte[width*height];
	}
	
	public SimpleImage(int width, int height, byte[] data){
		this.width = width;
		this.height = height;
		// The caller's array is kept as given, and its length is not checked against width times
		// height.
		if (data != null)
			this.data = data;
		else
			throw new IllegalArgumentException("Image data cannot be null");
	}
	
	public Bitmap CreateBitmap()
	{
		int[] dest = new int[width*height];
		int counter = 0;
		for(int i=0;i<height;i++)
		{
			for(int j=0;j<width;j++){
				// The mask turns the signed byte into 0..255, multiplying by 0x010101 copies that
				// value into red, green and blue, and 255 << 24 sets full alpha, so grey 0x80
				// becomes 0xFF808080.
				dest[counter] = (65793 * (data[i*width+j] & 0xFF)) | (255 << 24);
				counter++;
			}
		}

		return Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_8888);
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getWidth(){
		return width;
	}

}
