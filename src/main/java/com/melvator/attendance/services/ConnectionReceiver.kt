/*
 * On each broadcast it receives, reads the active network from ConnectivityManager and sends the
 * result on as a local broadcast with a boolean isConnect extra.
 */
package com.melvator.attendance.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Passes connectivity changes on to the app as a local broadcast of [ACTION]. */
class ConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the safe call yields null, and null == true is false, so that
        // case counts as disconnected.
        @Suppress("DEPRECATION")
        val isConnect = manager.activeNetworkInfo?.isConnected == true
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION).putExtra("isConnect", isConnect))
    }

    companion object {
        const val ACTION = "com.melvator.attendance.CONNECTION_CHANGED"
    }
}
