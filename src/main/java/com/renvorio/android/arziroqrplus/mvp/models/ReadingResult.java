/*
 * Mutable holder with two public fields: a message string and a boolean flag.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

public class ReadingResult {
    public String qrMessage;
    public boolean isAMelletraCode;
}
