/*
 * Two kinds of sound, OK and WARNING, with no data attached.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

public enum SoundType {
    OK,
    WARNING
}
