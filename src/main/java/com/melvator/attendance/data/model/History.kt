/*
 * Holds one record decoded from JSON with masuk and pulang entries. The strings are nullable and
 * may be absent, while the two media codes are Ints that stay 0 when their keys are missing.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class History(@SerializedName("absen_masuk") val absen_masuk: String?,
                   @SerializedName("absen_pulang") val absen_pulang: String?,
                   @SerializedName("media_masuk") val media_masuk: Int,
                   @SerializedName("media_pulang") val media_pulang: Int,
                   @SerializedName("kelainan_masuk") val kelainan_masuk: String?,
                   @SerializedName("kelainan_pulang") val kelainan_pulang: String?)
