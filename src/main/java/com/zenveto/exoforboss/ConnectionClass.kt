/*
 * Watches system connectivity changes and, when an active network exists, relays a local broadcast
 * with action "your_action" and "hello" under "key", which the player screen uses as its cue to
 * prepare playback again.
 */
package com.zenveto.exoforboss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ConnectionClass : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
            var connectivityManager =
                context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var info = connectivityManager.activeNetworkInfo
            if (info != null) {
                sendBroadcast(context,"hello")
            } else {
                // Probes the host lookup once; the change that brings a network back relays "hello".
                PlayerClass().isInternetAvailable()
            }
        }

    private fun sendBroadcast(context: Context, message: String) {
       // The action and extra key must match the IntentFilter and getStringExtra check in
       // PlayerClass, or the relay is ignored there.
       var intent=Intent("your_action")
        intent.putExtra("key",message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

}
