/*
 * Gson-mapped server reply holding a numeric status code and its message text.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class ResponseStatus(
    @SerializedName("stts")
    val stts: Int,
    @SerializedName("pesan")
    val message: String
)
