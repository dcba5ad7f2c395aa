/*
 * Decides whether to report a special server status for the code being scanned, such as
 * blacklisted, inactive or untrained, reporting at most one between resets. Server statuses are
 * cached per message by setServerParamsAndCheck, and evaluateSpecialState checks the cache
 * whenever a new message becomes current, so whichever arrives second, the scan or the server
 * answer, raises the report.
 */
package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import java.util.HashMap;
import java.util.Map;

public class DoublePingSpecialCasesManager {

  public static class CodeServerData {
    private int activationStatus;
    private int trainingStatus;

    public CodeServerData(int activationStatus, int trainingStatus) {
      this.activationStatus = activationStatus;
      this.trainingStatus = trainingStatus;
    }

    void setActivationStatus(int activationStatus) {
      this.activationStatus = activationStatus;
    }

    void setTrainingStatus(int trainingStatus) {
      this.trainingStatus = trainingStatus;
    }
  }

  /**
   * Activation 2 and 0 map to BLACKLISTED and INACTIVE; any other activation value falls through
   * to training, where anything but 2 is UNTRAINED. So activation 1 with training 1 gives
   * UNTRAINED, and activation 1 with training 2 gives NONE.
   */
  private CodeSpecialState checkSpecialStates(CodeServerData data) {
    if (data.activationStatus != 1) {

      if (data.activationStatus == 2) {
        return CodeSpecialState.BLACKLISTED;
      } else if (data.activationStatus == 0) {
        return CodeSpecialState.INACTIVE;
      }

    }
    if (data.trainingStatus != 2) {

      return CodeSpecialState.UNTRAINED;
    }
    return CodeSpecialState.NONE;
  }

  private Map<String, CodeServerData> dataMap = new HashMap<>();

  private String currentMessage;

  private boolean finished;
  private boolean alreadyEvaluated;


  private boolean isSameMessage(String message) {
    return currentMessage != null && message != null && currentMessage.equals(message);
  }

  private void setCurrentMessage(String message) {
    if (!isSameMessage(message) && message != null) {
      currentMessage = message;

    }
  }

  /**
   * Evaluates the special state of the currently read code, ignoring unreadable and non-proprietary codes, and
   * taking into account the BLOCKED and COMPLETED statuses of the Ping process.
   *
   * @param context the current context for scanning
   * @param data        the current processed QRCodeData
   * @param state       the current processed ProcessingStatus
   * @return The corresponding special state, or NONE if there is no special case
   */
  public CodeSpecialState evaluateSpecialState(ScanningContext context, QRCodeData data, ProcessingStatus state) {

    // These frames leave the current message and flags untouched.
    if ((data.getState() == CodeState.UNREADABLE || data.getState() == CodeState.NOT_PROPRIETARY)) {
      // Return NONE if we just can't read the QR or if it is not ours
      return CodeSpecialState.NONE;

    } else if (context == ScanningContext.AUTH
        && (state == ProcessingStatus.COMPLETED || state == ProcessingStatus.BLOCKED)) {
      // Once set, finished stops setServerParamsAndCheck from reporting until reset; this method
      // does not check it.
      finished = true;
      return CodeSpecialState.NONE;

    } else {
      String message = data.getMessage();
      // Only a change of message triggers a lookup, so further frames of the same code do not
      // re-report.
      if (!isSameMessage(message)) {
        setCurrentMessage(message);
        CodeServerData codeData;
        if ((codeData = dataMap.get(message)) != null) {
          CodeSpecialState specialState;
          if ((specialState = checkSpecialStates(codeData)) != CodeSpecialState.NONE && !alreadyEvaluated) {
            alreadyEvaluated = true;
            return specialState;
          }
        }
      }
      return CodeSpecialState.NONE;
    }

  }

  /**
   * Cached server data is kept across resets.
   */
  public void reset() {
    currentMessage = null;
    alreadyEvaluated = false;
    finished = false;
  }

  public CodeSpecialState setServerParamsAndCheck(String message, int activationStatus, int trainingStatus) {
    if (message == null) {
      return CodeSpecialState.NONE;
    }

    CodeServerData optionalData = dataMap.get(message);
    if (optionalData != null) {
      optionalData.setActivationStatus(activationStatus);
      optionalData.setTrainingStatus(trainingStatus);

    } else {
      optionalData = new CodeServerData(activationStatus, trainingStatus);

    }
    // The map is updated even when nothing is reported, so a later scan of this message can still
    // raise the state.
    dataMap.put(message, optionalData);
    CodeSpecialState state = checkSpecialStates(optionalData);

    // A report here needs the message to be current already.
    if (isSameMessage(message) && state != CodeSpecialState.NONE && !finished && !alreadyEvaluated) {
      alreadyEvaluated = true;
      return state;
    }

    return CodeSpecialState.NONE;
  }

}
