/*
 * Mutable holder that pairs a CodeState with size, blur and glare scores; each field has a plain
 * getter and setter.
 */
package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.def.CodeState;

public class QualityCheckResult {
	private CodeState codeState;
	private float sizeProportion;
	private float blurScore;
	private float glareScore;

	public QualityCheckResult(CodeState state, float size, float blur,
			float glare) {
		codeState = state;
		sizeProportion = size;
		blurScore = blur;
		glareScore = glare;
	}

	public float getBlurScore() {
		return blurScore;
	}

	public CodeState getCodeState() {
		return codeState;
	}

	public float getGlareScore() {
		return glareScore;
	}

	public float getSizeProportion() {
		return sizeProportion;
	}

	public void setBlurScore(float blurScore) {
		this.blurScore = blurScore;
	}

	public void setCodeState(CodeState codeState) {
		this.codeState = codeState;
	}

	public void setGlareScore(float glareScore) {
		this.glareScore = glareScore;
	}

	public void setSizeProportion(float sizeProportion) {
		this.sizeProportion = sizeProportion;
	}

	/**
	 * Leaves codeState null and every score at 0 until the setters are called.
	 */
	public QualityCheckResult() {
	}

	/**
	 * Sets only the state, so the three scores stay at 0.
	 */
	public QualityCheckResult(CodeState codeState) {
		this.codeState = codeState;
	}
}
