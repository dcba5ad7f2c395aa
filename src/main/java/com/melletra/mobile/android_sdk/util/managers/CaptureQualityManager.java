/*
 * Decides, frame by frame, when a scan has run too long or gathered too many poor frames, and
 * reports which quality event to raise along with the best usable frame so far. setStartTime must
 * first be fed five frame times to size a sliding window and start the clock; until then
 * treatResult returns null. Any event other than NONE resets all state, so this calibration must
 * be repeated before the next event.
 */
package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeState;

import java.util.ArrayDeque;
import java.util.Iterator;

public class CaptureQualityManager {

  public static final int DEFAULT_LOWER_THRESH_MARGIN = 20;

  public static final int DEFAULT_TIMEOUT = 5;

  public static class QualityProcessData {
    private CaptureQualityEvent captureQualityEvent;
    private QRCodeData currentBestData;
    private float timeoutPercent;
    private float timeoutReadFramesPercent;

    public QualityProcessData(CaptureQualityEvent event, QRCodeData currentBestData, float timeoutPercent, float timeoutReadFramesPercent) {
      this.captureQualityEvent = event;
      this.currentBestData = currentBestData;
      this.timeoutPercent = timeoutPercent;
      this.timeoutReadFramesPercent = timeoutReadFramesPercent;
    }

    public CaptureQualityEvent getCaptureQualityEvent() {
      return captureQualityEvent;
    }

    public QRCodeData getCurrentBestData() {
      return currentBestData;
    }

    public float getTimeoutPercent() {
      return timeoutPercent;
    }

    public float getTimeoutReadFramesPercent() {
      return timeoutReadFramesPercent;
    }
  }

  private final int INSUF_QUAL_MEAN_SAMPLES = 5;
  private final long INSUF_QUAL_TIME_INTERVAL;
  private final float INSUF_QUAL_EVENT_PROPORTION = 0.6f;
  private final float BLOCKING_ACTIVITY_DETECTION_PROP = 0.1f;

  private final int LOWER_THRESH_MARGIN;

  private final float TIME_INTERVAL_FACTOR;

  private BestBadHolder bestBadManager = new BestBadHolder();

  private ArrayDeque<Boolean> window = new ArrayDeque<>();

  private int windowUsableCount = 0;
  private boolean insufQualSetUp = false;
  private int insufQualMeanCount = 0;
  private int insufQualWindowSize;
  private int blurCountThreshold;
  private int blockingActivityDetectionSize;
  private float frameTimeAverage;

  private float blurThreshold;

  private long mStartTime;

  private float blurThreshMargin;

  public CaptureQualityManager(float blurThreshold) {
    this.blurThreshold = blurThreshold;
    INSUF_QUAL_TIME_INTERVAL = DEFAULT_TIMEOUT * 1000;
    LOWER_THRESH_MARGIN = DEFAULT_LOWER_THRESH_MARGIN;
    // Converts elapsed milliseconds into a percentage of the timeout: with 5000 ms the factor is
    // 0.02, so 2500 ms elapsed reads as 50.
    TIME_INTERVAL_FACTOR = (float) 100/INSUF_QUAL_TIME_INTERVAL;

    updateBlurMargin(blurThreshold);
  }

  public CaptureQualityManager(float blurThreshold, int timeoutInSeconds, int lowerThreshMargin) {
    // Rejects timeouts under one second and margins outside 0 to blurThreshold, so the lowered
    // quality bar cannot drop below zero.
    if (timeoutInSeconds < 1) {
      throw new IllegalArgumentException("The timeout length(" + timeoutInSeconds + ") can't be lower than 1 second");
    } else if (lowerThreshMargin < 0 || lowerThreshMargin > blurThreshold) {
      throw new IllegalArgumentException("The lower threshold margin(" + lowerThreshMargin +
                                             ") can't be negative or bigger than the blur threshold");
    }

    INSUF_QUAL_TIME_INTERVAL = timeoutInSeconds * 1000;
    LOWER_THRESH_MARGIN = lowerThreshMargin;
    this.blurThreshold = blurThreshold;
    TIME_INTERVAL_FACTOR = (float) 100/INSUF_QUAL_TIME_INTERVAL;

    updateBlurMargin(blurThreshold);
  }

  private boolean checkBlurryFramesAmount() {
    return windowUsableCount >= blurCountThreshold;
  }

  private synchronized boolean isQualityLevelReasonable() {
    // The best kept frame counts as good enough only if its blur score reaches blurThreshold minus
    // the margin, for example 80 for a threshold of 100 and the default margin of 20.
    return bestBadManager != null
        && bestBadManager.getBestBad() != null
        && bestBadManager.getBestBad().getBlurScore() >= blurThreshMargin;
  }

  private boolean isTheUserStruggling() {
    // Walks the newest entries first and counts usable frames among the last
    // blockingActivityDetectionSize; with a size of 33 the bar is 3.3, so four are needed, and at
    // least one is always required.
    Iterator<Boolean> reverseIt = window.descendingIterator();
    int successfulReads = 0;

    int i = 0;
    while (reverseIt.hasNext() && i < blockingActivityDetectionSize) {
      if (reverseIt.next()) {
        successfulReads++;
      }
      i++;
    }
    return successfulReads >= Math.max(1.0f, blockingActivityDetectionSize * BLOCKING_ACTIVITY_DETECTION_PROP);
  }

  private synchronized void updateBlurMargin(float blurThreshold) {
    blurThreshMargin = blurThreshold - LOWER_THRESH_MARGIN;
  }

  public int getBlockingActivityDetectionSize() {
    return blockingActivityDetectionSize;
  }

  public int getBlurCountThreshold() {
    return blurCountThreshold;
  }

  public float getBlurThreshold() {
    return blurThreshold;
  }

  public int getInsufQualWindowSize() {
    return insufQualWindowSize;
  }

  public boolean isSetup() {
    return insufQualSetUp;
  }

  /**
   * Clears calibration as well as the window, so treatResult returns null until setStartTime
   * completes again; the blur threshold is kept.
   */
  public void reset() {
    insufQualSetUp = false;
    insufQualWindowSize = 0;
    blurCountThreshold = 0;
    blockingActivityDetectionSize = 0;
    frameTimeAverage = 0f;
    windowUsableCount = 0;
    insufQualMeanCount = 0;
    window.clear();
    bestBadManager.reset();
  }

  /**
   * This will change the Blur threshold used from then on.
   * <p> NOTE: this function will not reset the window nor best code. Use {@link CaptureQualityManager#reset()}
   * if you need this for that moment. </p>
   *
   * @param blurThreshold the new value for the blur threshold
   */
  public void setBlurThreshold(float blurThreshold) {
    this.blurThreshold = blurThreshold;
    updateBlurMargin(blurThreshold);
  }

  public boolean setStartTime(long startingTime, long frameTime) {
    // Each call adds one fifth of the frame time, so after five calls the sum equals their mean.
    frameTimeAverage += (float) frameTime / INSUF_QUAL_MEAN_SAMPLES;
    insufQualMeanCount++;

    if (insufQualMeanCount == INSUF_QUAL_MEAN_SAMPLES) {
      // The window size is the number of frames expected within the timeout, at least 10: 5000 ms
      // with 50 ms frames gives 100, a usable threshold of 60 and a struggle-check size of 33.
      insufQualWindowSize = (int) Math.max((float) INSUF_QUAL_TIME_INTERVAL / frameTimeAverage, 10);
      blurCountThreshold = (int) (insufQualWindowSize * INSUF_QUAL_EVENT_PROPORTION);
      mStartTime = startingTime;
      insufQualSetUp = true;
      blockingActivityDetectionSize = Math.max(insufQualWindowSize/3,10);
      return true;
    }

    return false;
  }

  public QualityProcessData treatResult(QRCodeData data, long currentTime, long frameTime) {

    if (!insufQualSetUp) {
      return null;
    }

    // Frames in states other than the four handled ones push the deadline back by their own
    // duration, so they do not use up the timeout.
    if (data.getState() != CodeState.OK && data.getState() != CodeState.BLURRY && data.getState() != CodeState.GLARE
        && data.getState() != CodeState.UNREADABLE) {
      //Jump the time for each frame that we can't work with
      mStartTime += frameTime;
    }

    QualityProcessData processData;

    // The window holds at most three window sizes of flags; when full, the oldest is dropped and,
    // if it was usable, the usable count follows it down.
    if (window.size() >= insufQualWindowSize*3 && window.poll()) {
      windowUsableCount--;
    }

    // BLURRY, GLARE and OK count as usable and compete for the best frame; UNREADABLE and any
    // other state go in as unusable.
    if (data.getState() == CodeState.BLURRY || data.getState() == CodeState.GLARE || data.getState() == CodeState.OK) {
      window.add(true);
      windowUsableCount++;
      bestBadManager.evaluateAndUpdate(data);
    } else {
      window.add(false);
    }

    // Reaching the usable-frame threshold with the best frame at reasonable quality ends the
    // attempt early as TOO_BLURRY, with both progress values at 100.
    if (checkBlurryFramesAmount() && isQualityLevelReasonable()) {
      processData = new QualityProcessData(CaptureQualityEvent.TOO_BLURRY, bestBadManager.getBestBad(), 100f, 100f);
      reset();
      return processData;
    }

    // Timeout reached
    if (currentTime >= mStartTime + INSUF_QUAL_TIME_INTERVAL) {

      // At the deadline, enough recent usable frames means the user is struggling, split by
      // whether the best frame is good enough; otherwise activity was too low.
      if (isTheUserStruggling()) {

        if (isQualityLevelReasonable()) {
          processData = new QualityProcessData(CaptureQualityEvent.TIMEOUT_STRUGGLING, bestBadManager.getBestBad(), 100f, 100f);
        } else {
          processData = new QualityProcessData(CaptureQualityEvent.TIMEOUT_LOW_QUALITY, bestBadManager.getBestBad(), 100f, 100f);
        }

      } else {
        processData = new QualityProcessData(CaptureQualityEvent.TIMEOUT_LOW_ACTIVITY, bestBadManager.getBestBad(), 100f, 100f);
      }

      reset();
      return processData;

    }


    // Without an event, both progress values are percentages: time elapsed against the timeout,
    // and usable frames against blurCountThreshold, so 30 of 60 gives 50.
    return new QualityProcessData(CaptureQualityEvent.NONE, bestBadManager.getBestBad(), (currentTime - mStartTime)*TIME_INTERVAL_FACTOR, windowUsableCount*100f/blurCountThreshold);
  }
}
