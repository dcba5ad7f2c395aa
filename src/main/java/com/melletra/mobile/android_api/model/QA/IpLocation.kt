/*
 * Holds a JSON response describing where an IP address is located, mapped by Gson into a data
 * class whose fields all have defaults, so keys absent from the payload keep null or zero.
 */
package com.melletra.mobile.android_api.model.QA

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The property as is backquoted because as is a Kotlin keyword; lat and lon default to 0.0, so a
 * missing coordinate cannot be told apart from a real zero.
 */
data class IpLocation(
    @Expose @SerializedName("status") val status: String? = null,

    @Expose @SerializedName("country") val country: String? = null,

    @Expose @SerializedName("countryCode") val countryCode: String? = null,

    @Expose @SerializedName("region") val region: String? = null,

    @Expose @SerializedName("regionName") val regionName: String? = null,

    @Expose @SerializedName("city") val city: String? = null,

    @Expose @SerializedName("zip") val zip: String? = null,

    @Expose @SerializedName("lat") val lat: Double = 0.00,

    @Expose @SerializedName("lon") val lon: Double = 0.00,

    @Expose @SerializedName("timezone") val timezone: String? = null,

    @Expose @SerializedName("isp") val isp: String? = null,

    @Expose @SerializedName("org") val org: String? = null,

    @Expose @SerializedName("as") val `as`: String? = null,

    @Expose @SerializedName("query") val query: String? = null

)
