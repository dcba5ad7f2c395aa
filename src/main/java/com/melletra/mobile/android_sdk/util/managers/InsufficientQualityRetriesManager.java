/*
 * Counts reads of one message: restart switches to a new message with a count of one,
 * incrementRetries adds a read, and reset returns the count to zero.
 */
package com.melletra.mobile.android_sdk.util.managers;

public class InsufficientQualityRetriesManager {

  private String message = "";

  private int nbReads = 0;

  public String getMessage() {
    return message;
  }

  public int getNbReads() {
    return nbReads;
  }

  public void incrementRetries() {
    this.nbReads++;
  }

  /**
   * A null on either side never matches.
   */
  public boolean isSameMessage(String message) {
    return this.message != null && message != null && this.message.equals(message);
  }

  public void reset() {
    nbReads = 0;
    message = "";
  }

  public void restart(String message){
    nbReads = 1;
    this.message = message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setNbReads(int nbReads) {
    this.nbReads = nbReads;
  }
}
