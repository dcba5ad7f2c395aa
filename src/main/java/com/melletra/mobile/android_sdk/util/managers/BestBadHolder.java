/*
 * Keeps the single best candidate frame seen for a code: a frame with a different message replaces
 * it outright, while one with the same message replaces it only if its blur score is strictly
 * higher.
 */
package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.QRCodeData;

public class BestBadHolder {

  private QRCodeData bestBad;

  public BestBadHolder() {
    reset();
  }

  public void evaluateAndUpdate(QRCodeData candidate) {
    if (candidate != null && (!matchesContent(candidate.getMessage()) || candidate.getBlurScore() > bestBad.getBlurScore())) {
      switchData(candidate);
    }
  }

  public QRCodeData getBestBad() {
    return bestBad;
  }

  public boolean matchesContent(String message) {
    return bestBad != null
        && bestBad.getMessage().equals(message);

  }

  public void reset() {
    this.bestBad = null;
  }

  public void switchData(QRCodeData data) {
    bestBad = data;
  }
}
