/*
 * Caches, per scanned message, the parameters decoded from the message itself and any settings
 * later supplied by a server, and tracks which message is current. setCurrentMessage decodes a new
 * message once and stores the result; setServerParams marks an entry as having server settings
 * with a blur-threshold bias, refreshing the current parameters when it targets the current
 * message. reset forgets only the current message, so cached entries survive it.
 */
package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat;
import com.melletra.mobile.android_sdk.core.decoding.ParameterException;
import com.melletra.mobile.android_sdk.core.decoding.QRContentEncoder;
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;

import java.util.HashMap;
import java.util.Map;

public class DoublePingManager {

  /**
   * Per-message record; hasEncodedParams is false when decoding failed, and the bias stays 0 until
   * server settings arrive.
   */
  public static class CodeData {
    private int blurThresholdBias;
    private String message;
    private EncodedParams encodedParams;
    private boolean hasEncodedParams;
    private boolean hasServerSettings;

    public CodeData(String message, EncodedParams encodedParams, boolean hasEncodedParams, boolean hasServerSettings, int blurThresholdBias) {
      this.message = message;
      this.encodedParams = encodedParams;
      this.hasEncodedParams = hasEncodedParams;
      this.hasServerSettings = hasServerSettings;
      this.blurThresholdBias = blurThresholdBias;
    }

    public int getBlurThresholdBias() {
      return blurThresholdBias;
    }

    public EncodedParams getEncodedParams() {
      return encodedParams;
    }

    public String getMessage() {
      return message;
    }

    public boolean hasEncodedParams() {
      return hasEncodedParams;
    }

    public boolean hasServerSettings() {
      return hasServerSettings;
    }

    public void setBlurThresholdBias(int blurThresholdBias) {
      this.blurThresholdBias = blurThresholdBias;
    }

    public void setEncodedParams(EncodedParams encodedParams) {
      this.encodedParams = encodedParams;
    }

    public void setHasEncodedParams(boolean hasEncodedParams) {
      this.hasEncodedParams = hasEncodedParams;
    }

    public void setHasServerSettings(boolean hasServerSettings) {
      this.hasServerSettings = hasServerSettings;
    }

    public void setMessage(String message) {
      this.message = message;
    }
  }

  private String currentMessage;
  private Map<String, CodeData> dataMap = new HashMap<>();
  private CodeData currentParams;

  /**
   * Strips ten characters from each end, reads the first two remaining characters as an id that
   * picks a configuration, then decodes the whole inner part with it; any failure gives null.
   */
  private int[] decodeMessage(final String message) {
    if (message != null) {

      String shortMessage;
      try {
        // Messages under 20 characters make this throw, and exactly 20 leaves an empty part whose
        // two-character prefix throws below, so both end as null.
        shortMessage = message.substring(10, message.length() - 10);
      } catch (IndexOutOfBoundsException exception) {
        return null;
      }

      final QRContentEncoder encoder = new QRContentEncoder(EncodingFormat.QR_LIMITED_ALPHANUMERIC);

      try {
        int id = encoder.decode(shortMessage.substring(0, 2), new int[] {10})[0];

        return encoder.decode(shortMessage, ConfigReader.getConfig(id));

      } catch (ParameterException exception) {
        exception.printStackTrace();
        return null;
      } catch (Exception e) {

        e.printStackTrace();
        return null;
      }


    }
    return null;
  }

  public CodeData getCodeData(String message) {
    return dataMap.get(message);
  }

  public String getCurrentMessage() {
    return currentMessage;
  }

  public CodeData getCurrentParams() {
    return currentParams;
  }

  public boolean isSameMessage(String message) {
    // Null on either side never counts as the same message.
    return currentMessage != null && message != null && currentMessage.equals(message);
  }

  public void reset() {
    currentMessage = null;
    currentParams = null;
  }

  public void setCurrentMessage(String message) {
    // Repeating the current message or passing null leaves everything unchanged.
    if (!isSameMessage(message) && message != null) {
      currentMessage = message;
      CodeData data;

      // Check if we already parsed the message previously
      if ((data = dataMap.get(message)) != null) {
        currentParams = data;

      } else {
        // Fresh entries start without server settings and with a bias of 0.
        int[] params = decodeMessage(message);
        if (params != null){
          EncodedParams encodedParams = ConfigReader.getEncodedParams(params);
          data = new CodeData(message, encodedParams, true, false, 0);
        } else {
          data = new CodeData(message, null, false, false, 0);
        }

        currentParams = data;
        dataMap.put(message, data);
      }
    }
  }

  public void setServerParams(String message, int blurThresholdBias) {
    // For a message other than the current one, the cached entry is updated or created but
    // currentParams is left alone.
    if (!isSameMessage(message) && message != null) {

      CodeData data;
      if ((data = dataMap.get(message)) != null) {
        data.setHasServerSettings(true);
        data.setBlurThresholdBias(blurThresholdBias);
      } else {
        int[] params = decodeMessage(message);
        if (params != null){
          EncodedParams encodedParams = ConfigReader.getEncodedParams(params);
          data = new CodeData(message, encodedParams, true, true, blurThresholdBias);
        } else {
          data = new CodeData(message, null, false, true, blurThresholdBias);
        }

      }

      dataMap.put(message, data);

    } else if (message != null) {
      // The current message was cached by setCurrentMessage, so the entry exists here; updating it
      // and refreshing currentParams makes the new bias visible at once.
      CodeData data = dataMap.get(message);
      data.setHasServerSettings(true);
      data.setBlurThresholdBias(blurThresholdBias);

      dataMap.put(message, data);
      currentParams = data;
    }
  }

}
