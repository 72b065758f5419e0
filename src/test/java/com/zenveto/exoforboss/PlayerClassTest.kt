/*
 * Tests PlayerClass and provides two helpers that NetworkReturnTest also uses: idleUntil drives
 * the paused main looper in 50 ms steps, and player() reaches the ExoPlayer behind the activity's
 * PlayerView. The tests cover landscape orientation with the screen kept on, and a play through to
 * the end against the local HTTPS server. They also check that pausing clears playWhenReady and
 * destroying releases the player, and read the private retry policy by reflection.
 */
package com.zenveto.exoforboss

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Idles the main looper, on Robolectric's clock, until done() holds or the given seconds have passed. */
fun idleUntil(seconds: Long, done: () -> Boolean): Boolean {
    // The deadline is on Robolectric's clock, which only idleFor moves forward. So idleUntil(120)
    // takes at most 120000 / 50 = 2400 looper steps, not two real minutes.
    val end = SystemClock.uptimeMillis() + seconds * 1000
    while (!done() && SystemClock.uptimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The brief real sleep lets threads other than the main looper, which the fake clock does
        // not drive, make progress between steps.
        Thread.sleep(2)
    }
    // done() is checked once more, so a condition met on the very last step still counts as
    // success.
    return done()
}

/**
 * The cast throws if the view has no player or holds a Player that is not an ExoPlayer.
 */
fun PlayerClass.player() = findViewById<PlayerView>(R.id.exoplayer_view).player as ExoPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerClassTest {
    @After
    fun stopStandIn() = StreamServer.stop()

    @Test
    fun playsTheStreamInLandscapeWithTheScreenKeptOn() {
        StreamServer.start()
        val activity = Robolectric.buildActivity(PlayerClass::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(idleUntil(120) { ShadowToast.showedToast("ready") })
        assertTrue(idleUntil(120) { ShadowToast.showedToast("Ended") })
        assertEquals(Player.STATE_ENDED, activity.player().playbackState)
    }

    @Test
    fun pauseStopsPlayWhenReadyAndDestroyReleasesThePlayer() {
        val controller = Robolectric.buildActivity(PlayerClass::class.java).setup()
        val player = controller.get().player()
        var released = false
        // Release is observed through the listener callback, which is why the test idles below
        // until the flag is set.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) { released = true }
        })
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.stop().destroy()
        assertTrue(idleUntil(5) { released })
    }

    @Test
    fun policyRetriesHttpFailuresTwentyTimesAfterARandomDelayAndNothingElse() {
        val activity = Robolectric.buildActivity(PlayerClass::class.java).setup().get()
        // policy is private and is read by reflection, so renaming that field breaks this test
        // only at run time, not at compile time.
        val policy = PlayerClass::class.java.getDeclaredField("policy")
            .apply { isAccessible = true }.get(activity) as LoadErrorHandlingPolicy
        val spec = DataSpec(Uri.parse("https://stream.example/live/playlist.m3u8"))
        fun info(error: IOException) = LoadErrorHandlingPolicy.LoadErrorInfo(
            LoadEventInfo(LoadEventInfo.getNewId(), spec, 0), MediaLoadData(C.DATA_TYPE_MANIFEST), error, 1)
        assertEquals(20, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST))
        val delay = policy.getRetryDelayMsFor(info(HttpDataSourceException(spec, 0, HttpDataSourceException.TYPE_OPEN)))
        // The delay is random, so the test checks only that it falls in the range 1000 to 9000 ms
        // inclusive, whichever value is drawn.
        assertTrue(delay in 1000..9000)
        // Returning C.TIME_UNSET tells ExoPlayer not to retry, so an IOException that is not an
        // HTTP error fails the load at once.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(IOException("not HTTP"))))
        // Null means no fallback is chosen. The options here are one location and one track, with
        // none of either excluded.
        assertNull(policy.getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions(1, 0, 1, 0), info(IOException())))
    }
}
