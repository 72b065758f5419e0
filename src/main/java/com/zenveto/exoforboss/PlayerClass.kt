/*
 * Plays one fixed HLS live stream in landscape with the screen kept on. onCreate builds the
 * player, attaches it to the view and calls play(), which prepares the HLS source under a custom
 * retry policy and starts playback. A listener shows a toast for each state change. A local
 * receiver for "your_action" prepares the player again when a "hello" relay arrives and the host
 * lookup does not throw. onPause clears play-when-ready, and onDestroy unregisters the receiver
 * before releasing the player.
 */
package com.zenveto.exoforboss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import java.net.InetAddress

class PlayerClass : AppCompatActivity() {
    private  val hlsVideoUri : String = "https://stream.example/live/playlist.m3u8"
    /**
     * lateinit: assigned in onCreate before play() runs and before the receiver is registered, so
     * every later use finds it set.
     */
    private lateinit var player: SimpleExoPlayer
    private lateinit var simpleExoPlayerView: PlayerView
     private val TAG = "tag"
    var fullscreen = false

    /**
     * Calls prepare() with no argument, which prepares the media source set in play() again, so an
     * error that left the player idle can recover.
     */
    var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            if(intent != null) {
                if (intent.getStringExtra("key") == "hello") {
                    // If the name lookup throws, nothing is prepared, so a relay that arrives
                    // during a failing network is dropped.
                    if(isInternetAvailable()) {
                        player.prepare()
                    }
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.player)

        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(this, videoTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()
        player = SimpleExoPlayer.Builder(this).build()
        simpleExoPlayerView = findViewById<PlayerView>(R.id.exoplayer_view)
        simpleExoPlayerView.setPlayer(player)
        play()
        player.addListener(object : Player.Listener{
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_IDLE) {
                    Toast.makeText(this@PlayerClass,"Idle",Toast.LENGTH_SHORT).show()
                }else if(playbackState == Player.STATE_BUFFERING){
                    Toast.makeText(this@PlayerClass,"buffering",Toast.LENGTH_SHORT).show()
                }
                else if(playbackState == Player.STATE_READY){
                    Toast.makeText(this@PlayerClass,"ready",Toast.LENGTH_SHORT).show()
                }else if(playbackState == Player.STATE_ENDED){
                    Toast.makeText(this@PlayerClass,"Ended",Toast.LENGTH_SHORT).show()
                }
            }

            // Only logs. Recovery depends on the broadcast receiver calling prepare() again.
            override fun onPlayerError(error: PlaybackException) {
                Log.e("TAG","getRetryDelayMsFor: $error")

                super.onPlayerError(error)
            }
        })
        // Registered only after the player exists, because the receiver dereferences it; it is
        // removed in onDestroy before release().
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("your_action"))

    }

    private fun play() {
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        // A new bandwidth meter is created here and given to the data source factory, so it
        // measures this source's transfers.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Exo2"), bandwidthMeter)
        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
        // policy is a property set when the object is constructed, so it already exists when
        // onCreate calls play(). Chunkless preparation lets the source prepare from the playlist
        // alone when the playlist declares its formats.
        var mediaSource = HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true).setLoadErrorHandlingPolicy(policy)
            .createMediaSource(MediaItem.fromUri(Uri.parse(hlsVideoUri)))
        player.prepare(mediaSource)
        simpleExoPlayerView.requestFocus();

        player.setPlayWhenReady(true)
    }

    override fun onPause() {
        super.onPause()
        // Only stops playback from advancing; the player and its buffer are kept until onDestroy.
        player.setPlayWhenReady(false)

    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // Release comes last; the player must not be used after it, which is why the receiver that
        // calls prepare() is removed first.
        player.release()

    }



    private val policy: LoadErrorHandlingPolicy = object : LoadErrorHandlingPolicy {
        // A load may be retried up to 20 times, but only while getRetryDelayMsFor returns an
        // actual delay.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return 20
        }

        // An HTTP error gets a random delay of 1000 to 9000 ms inclusive, for example 4327 ms. Any
        // other exception returns C.TIME_UNSET, which makes the error fatal at once and sends it
        // to onPlayerError.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val error = loadErrorInfo.exception
            return if (error is HttpDataSource.HttpDataSourceException) {
                ((1000..9000).random().toLong())
            } else C.TIME_UNSET
        }

        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            // Returning null selects no fallback, so a failing load is not swapped for another
            // variant or location.
            return null
        }
    }
    /**
     * Resolves the host name on the calling thread and returns false whenever the lookup throws,
     * for example when DNS cannot be reached.
     */
    fun isInternetAvailable(): Boolean {
        try {
            var address: InetAddress = InetAddress.getByName("www.google.com")
            return !address.equals("")
        } catch (e: Exception) {
            return false
        }
    }

}
