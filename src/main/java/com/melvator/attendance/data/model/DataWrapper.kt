/*
 * Generic envelope for JSON responses whose payload sits under a data key.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class DataWrapper<T>(@SerializedName("data") val data: T)
