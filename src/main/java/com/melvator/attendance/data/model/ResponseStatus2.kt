/*
 * Gson-mapped status reply whose message is nullable, so replies without that field still parse.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class ResponseStatus2(
    @SerializedName("status")
    val status: Int,
    @SerializedName("keterangan")
    val message: String? = null
)
