package com.melletra.mobile.android_sdk.core;

/**
 * Simple floating point 2D point representation. Use as an immutable object.
 */
public final class FPoint {
	
	private final float x;
	private final float y;
	
	public FPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Uses ==, so NaN never matches and 0.0 equals -0.0. equals(Object) uses Float.compare and
	 * gives the opposite answer in both cases.
	 */
	public final boolean equals(float x, float y) {
		return this.x == x && this.y == y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	public final float length() {
		return length(x, y);
	}
	
	public FPoint negate() {
		return new FPoint(-x, -y);
	}
	
	public FPoint offset(float xOffset, float yOffset) {
		return new FPoint(x + xOffset, y + yOffset);
	}
	
	@Override
	public String toString() {
		return "FPoint(" + x + ", " + y + ")";
	}

	/**
	 * 
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return length of vector with coordinates (x,y) measured from the origin
	 */
	public static float length(float x, float y) {
		// Math.hypot avoids overflow in the intermediate squares; for example (3, 4) gives 5.
		return (float) Math.hypot(x, y);
	}

	/**
	 *
	 * @param o object to compare with.
	 * @return true if the object is of the same type and has equal float fields with this object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FPoint fPoint = (FPoint) o;
		return Float.compare(fPoint.x, x) == 0 && Float.compare(fPoint.y, y) == 0;
	}

	/**
	 * Copy constructor; a null argument throws NullPointerException.
	 */
	public FPoint(FPoint fpoint) {
		this.x=fpoint.x;
		this.y=fpoint.y;
	}
}
