/*
 * Holds a decoded reply made of the ket text and the valid Int.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class ResponseDistance(@SerializedName("ket") val ket:String,
                            @SerializedName("valid") val valid:Int)
