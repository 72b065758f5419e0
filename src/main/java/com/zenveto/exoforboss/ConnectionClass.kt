package com.zenveto.exoforboss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Objects

/**
 * Relays a network change as a local broadcast carrying "hello", which PlayerClass's receiver
 * takes as its cue to retry playback.
 */
class ConnectionClass : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
            // requireNonNull turns a missing service into a NullPointerException with this message
            // before the cast.
            var connectivityManager = Objects.requireNonNull(
                context!!.getSystemService(Context.CONNECTIVITY_SERVICE),
                "null cannot be cast to non-null type android.net.ConnectivityManager"
            ) as ConnectivityManager
            var info = connectivityManager.activeNetworkInfo
            if (info != null) {
                var srin="hello"
                sendBroadcast(context,srin)
            } else {
                // Probes the host lookup once; the change that brings a network back relays "hello".
                PlayerClass().isInternetAvailable()
            }
        }

    private fun sendBroadcast(context: Context, srin: String) {
       // The receiver reads the "key" extra and acts only when it equals "hello".
       var intent=Intent("your_action")
        intent.putExtra("key",srin)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

}
