// Stand-in for the data-capture SDK core's ContextStatus and its JSON form, which can't be had here.
package com.belritra.datacapture.core.common

import org.json.JSONObject

class ContextStatus(val code: Int, val message: String, val isValid: Boolean)

/** The status as a JSON object text: {"code":…,"message":…,"isValid":…}. */
fun ContextStatus.toJson(): String =
    JSONObject().put("code", code).put("message", message).put("isValid", isValid).toString()
