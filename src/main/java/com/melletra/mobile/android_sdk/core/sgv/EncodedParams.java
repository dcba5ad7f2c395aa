package com.melletra.mobile.android_sdk.core.sgv;

import java.io.Serializable;

/**
 * The parameters decoded from a code's extended id; ConfigReader picks the subclass by version.
 */
public abstract class EncodedParams implements Serializable {
    public abstract int getVersion();

    public abstract int getCellSizeInPixels();

    public abstract boolean isFpOutside();
}
