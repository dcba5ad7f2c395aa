/*
 * Maps JSON product data, including a list of pack sizes, through Gson into data classes that also
 * implement Serializable, so a parsed object can be passed on by Java serialization.
 */
package com.melletra.mobile.android_api.model.QA

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every constructor parameter has a default, so absent keys stay null; number_per_case is kept as
 * a string rather than parsed as a number.
 */
data class StcData(
    @Expose
    @SerializedName("product_origin")
    val product_origin: String? = null,

    @Expose
    @SerializedName("number_per_case")
    val number_per_case: String? = null,

    @Expose
    @SerializedName("product_origin_latlng")
    val product_origin_latlng: String? = null,

    @Expose
    @SerializedName("packSizes")
    val packSizes: List<Pack>? = null,

) : Serializable {
    /**
     * Pack must itself be Serializable, or serializing a StcData with a non-empty packSizes list
     * would throw NotSerializableException; missing flags read as false and quantity as 0.
     */
    data class Pack(
        @Expose
        @SerializedName("LU")
        val lu: String? = null,

        @Expose
        @SerializedName("quantity")
        val quantity: Int = 0,

        @Expose
        @SerializedName("enforceQtyCheck")
        val enforceQtyCheck: Boolean = false,

        @Expose
        @SerializedName("applyToRemaining")
        val applyToRemaining: Boolean = false,

        @Expose
        @SerializedName("autosubmission")
        val autosubmission: Boolean = false
    ) : Serializable
}
