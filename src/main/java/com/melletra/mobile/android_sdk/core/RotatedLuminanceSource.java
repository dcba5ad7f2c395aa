/*
 * Gives ZXing a grey-scale frame turned a quarter turn clockwise, so a buffer captured sideways is
 * read upright. The constructor swaps the reported width and height and stores a rotated copy.
 * getRow and getMatrix then read from that copy, and rotateCounterClockwise chains the constructor
 * three times.
 */
package com.melletra.mobile.android_sdk.core;

import com.google.zxing.LuminanceSource;

public class RotatedLuminanceSource extends LuminanceSource {

	  private final byte[] pixels;
	  private final int dataWidth;
	  private final int dataHeight;
	  private final int left;
	  private final int top;

	  public RotatedLuminanceSource(int width, int height, byte[] pixels) {
	    super(height, width);

	    this.dataWidth = height;
	    this.dataHeight = width;
	    this.left = 0;
	    this.top = 0;
	    this.pixels = rotate(width, height, pixels);
	  }

	  private byte[] rotate(int dataWidth, int dataHeight, byte[] pixelsArg) {
	  	// rotate by 90 degrees clockwise
		  byte[] newPixels = new byte[dataWidth * dataHeight];
	    for (int i = 0; i < dataWidth; i++) {
	    	// Each new row i holds old column i, read from the bottom up; a 3 by 2 buffer with
	    	// rows "a b c" and "d e f" becomes the rows "d a", "e b" and "f c".
	    	int offset = i * dataHeight;
	    	for (int j = 0; j < dataHeight; j++) {
	    		newPixels[offset + j] = pixelsArg[(((dataHeight-1) - j) * dataWidth) + i];
	    	}
	    }
	    return newPixels;
	  }

	  @Override
	  public byte[] getRow(int y, byte[] row) {
	    if (y < 0 || y >= getHeight()) {
	      throw new IllegalArgumentException("Requested row is outside the image: " + y);
	    }
	    int width = getWidth();
	    if (row == null || row.length < width) {
	      row = new byte[width];
	    }
	    int offset = (y + top) * dataWidth + left;
	    System.arraycopy(pixels, offset, row, 0, width);
	    return row;
	  }

	  @Override
	  public byte[] getMatrix() {
	    int width = getWidth();
	    int height = getHeight();
	    // The constructor sets the full size with a zero origin, so this test is always true here,
	    // and the stored array itself is returned, so callers must not write to it.
	    if (width == dataWidth && height == dataHeight) {
	      return pixels;
	    }
	    int area = width * height;
	    byte[] matrix = new byte[area];
	    int inputOffset = top * dataWidth + left;
	    if (width == dataWidth) {
	      System.arraycopy(pixels, inputOffset, matrix, 0, area);
	      return matrix;
	    }
	    for (int y = 0; y < height; y++) {
	      int outputOffset = y * width;
	      System.arraycopy(pixels, inputOffset, matrix, outputOffset, width);
	      inputOffset += dataWidth;
	    }
	    return matrix;
	  }

	  @Override
	  public LuminanceSource rotateCounterClockwise() {
		  // The constructor turns clockwise, so three turns make one counter-clockwise turn.
		  RotatedLuminanceSource half = new RotatedLuminanceSource(this.dataWidth, this.dataHeight, pixels);
		  RotatedLuminanceSource threeQuarters = new RotatedLuminanceSource(half.dataWidth, half.dataHeight, half.pixels);
		  return new RotatedLuminanceSource(threeQuarters.dataWidth, threeQuarters.dataHeight, threeQuarters.pixels);
	  }

	  @Override
	  public LuminanceSource rotateCounterClockwise45() {
		return super.rotateCounterClockwise45();
	  }

	  @Override
	  public boolean isRotateSupported() {
		  // When TRY_HARDER is set, ZXing's one-dimensional readers use this to retry a failed
		  // scan on a counter-clockwise copy.
		  return true;
	  }
	}
