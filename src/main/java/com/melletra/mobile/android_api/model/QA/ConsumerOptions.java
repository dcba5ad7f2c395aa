package com.melletra.mobile.android_api.model.QA;

import java.io.Serializable;

/**
 * Gson model of a campaign's Consumer options; nothing reads its fields. Serializable because
 * CodeInfo.Campaign is.
 */
public class ConsumerOptions implements Serializable {
}
