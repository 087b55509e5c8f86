/*
 * Holds a code and name pair decoded from JSON. toString returns only the name.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

data class Anomaly(@SerializedName("kode_kelainan") val kodeKelainan: String,
                   @SerializedName("nama_kelainan") val namaKelainan: String){

    override fun toString(): String = namaKelainan

}
