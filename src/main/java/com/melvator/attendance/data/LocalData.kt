/*
 * Keeps the login flag, a stored data string and a server address in one private SharedPreferences
 * file. createLoginSession and logoutUser set and clear the flag and the data together, so the
 * server entry survives logout. One editor is kept for the object's whole life, and each write
 * commits synchronously.
 */
package com.melvator.attendance.data

import android.content.Context
import android.content.SharedPreferences

class LocalData(val context: Context) {

    private val IS_LOGIN = "IsLoggedIn"
    private val DATA = "data"
    private val DEFAULT_IP =  "http://app-attendance.example"
    private val SERVER_KEY = "SERVER"

    private val PREF_NAME = "SimpelKNG"

    private val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private val editor = pref.edit()

    fun createLoginSession(data: String){
        editor.putBoolean(IS_LOGIN, true)
        editor.putString(DATA, data)
        // commit changes
        editor.commit()
    }

    fun getData(): String? {
        return pref.getString(DATA, null)
    }

    fun getServer() : String{
        val ip = pref.getString(SERVER_KEY, DEFAULT_IP)
        // With no saved server, this gives DEFAULT_IP followed by the API path, ending in a slash.
        return "$ip/app_kepeg_mobile_api/"
    }

    fun getServer2(): String? {
        return pref.getString(SERVER_KEY, DEFAULT_IP)
    }

    fun setServer2(server:String){
        editor.putString(SERVER_KEY, server)
        editor.commit()
    }

    /**
     * Clear session details
     */
    fun logoutUser(){
        editor.remove(IS_LOGIN)
        editor.remove(DATA)
        editor.commit()
    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    fun isLoggedIn(): Boolean {
        return pref.getBoolean(IS_LOGIN, false)
    }
}
