/*
 * Holds one account record that Gson builds from JSON, with each property bound to the key in its
 * SerializedName. Only username and password can be changed after decoding.
 */
package com.melvator.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields without Kotlin's null checks, so a key missing from the JSON leaves a non-null
 * String property null.
 */
data class Account (
    @SerializedName("stts") val stts: Int,
    @SerializedName("pgw_id") val pgw_id: Int,
    @SerializedName("pgw_nup") val pgw_nup: Double,
    @SerializedName("pgw_nama") val pgw_nama:String,
    @SerializedName("userid_machine") val userid_machine: String,
    @SerializedName("pin") val pin:String,
    @SerializedName("off_id") val off_id: Int,
    @SerializedName("cab") val cab: String,
    @SerializedName("jabatan") val jabatan: String,
    @SerializedName("department") val department: String,
    @SerializedName("foto_pegawai") val fotoPegawai: String,
    @SerializedName("jam_batas_masuk") val jam_batas_masuk: String,
    @SerializedName("jam_batas_pulang") val jam_batas_pulang: String,
    @SerializedName("username") var username: String,
    @SerializedName("password") var password: String
)
