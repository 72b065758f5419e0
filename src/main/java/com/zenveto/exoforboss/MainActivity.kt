/*
 * Shows the home screen with four buttons and routes each click, by view id, either to the player
 * activity or to an ACTION_VIEW intent for a web page, a phone number or a website. It also keeps
 * a ConnectionClass registered for connectivity changes from onCreate to onDestroy. That receiver
 * passes the return of a network on to the player screen through a local broadcast.
 */
package com.zenveto.exoforboss

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Nullable because it can only be built in onCreate; the same instance must reach
     * unregisterReceiver in onDestroy.
     */
    var  connectivityStatusReceiver: ConnectionClass?=null


    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_act)

         val btLive = findViewById<Button>(R.id.live)
        val btFacebook = findViewById<Button>(R.id.facebook)
        val btWebsite = findViewById<Button>(R.id.website)
        val btWhatsapp = findViewById<Button>(R.id.whatsapp)



        btLive.setOnClickListener(this)
        btFacebook.setOnClickListener(this)
       btWebsite.setOnClickListener(this)
       btWhatsapp.setOnClickListener(this)



        connectivityStatusReceiver = ConnectionClass();
        // Registered on this activity's context, so connectivity changes are relayed only while
        // this activity exists; the matching unregisterReceiver is in onDestroy.
        registerReceiver(connectivityStatusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))



    }

    override fun onClick(v: View) {
        when (v.getId()) {
            // Each branch starts a separate activity; an id not listed here matches no branch and
            // the click does nothing.
            R.id.live -> {
                 val startPlayer =
                    Intent(this, PlayerClass::class.java)
                startActivity(startPlayer)
            }

            R.id.facebook -> {
                 val fb =
                    Uri.parse("https://www.facebook.com/sample-channel-page")
                 val facebook =
                    Intent(Intent.ACTION_VIEW,fb)
                startActivity(facebook)
            }

            R.id.whatsapp -> {
                 // Whatever the id suggests, this is a tel: URI, so ACTION_VIEW hands it to
                 // whichever app handles phone numbers.
                 val whatsapp =
                    Uri.parse("tel:+15550100000")
                 val watsapp =
                    Intent(Intent.ACTION_VIEW, whatsapp)
                startActivity(watsapp)
            }


            R.id.website -> {
                 val website =
                    Uri.parse("https://tv-channel.example/")
                 val web =
                    Intent(Intent.ACTION_VIEW, website)
                startActivity(web)
            }
        }
    }


        override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(connectivityStatusReceiver)
    }


}
