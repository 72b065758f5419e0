/*
 * Checks how PlayerClass recovers after its stream has failed. The player is opened through the
 * main screen's live button while the HTTPS server is down, left to fail, and then the server is
 * started. A system CONNECTIVITY_ACTION broadcast must bring it to ready. A local "your_action"
 * broadcast carrying "bye" under "key" must leave it idle. Separately, ConnectionClass.onReceive
 * must return when no network is active.
 */
package com.zenveto.exoforboss

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkReturnTest {
    /**
     * Runs after every test, so the next test starts with port 443 free and no server answering.
     */
    @After
    fun stopStandIn() = StreamServer.stop()

    /** Opens the player from the main screen with the stand-in stopped, then starts it once the player has failed. */
    private fun failedPlayer(): Player {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.live).performClick()
        val player = Robolectric.buildActivity(PlayerClass::class.java, shadowOf(main).nextStartedActivity)
            .setup().get().player()
        // The 300-second limit is on Robolectric's clock and allows time for the policy's retries
        // to run out. The log check shows the policy's retry delay was asked for before the player
        // gave up.
        assertTrue(idleUntil(300) { player.playerError != null })
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertTrue(ShadowToast.showedToast("Idle"))
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg.startsWith("getRetryDelayMsFor: ") })
        // The server starts only once the player sits idle with an error, so a later ready state
        // can only come from a new attempt that the broadcast triggers.
        StreamServer.start()
        return player
    }

    @Test
    fun playerRetriesWhenTheNetworkComesBack() {
        val player = failedPlayer()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(idleUntil(120) { ShadowToast.showedToast("ready") })
        assertEquals(null, player.playerError)
    }

    @Test
    fun localBroadcastWithoutHelloLeavesThePlayerFailed() {
        val player = failedPlayer()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
            .sendBroadcast(Intent("your_action").putExtra("key", "bye"))
        // The condition never holds, so this simply idles 30 seconds of looper time, giving any
        // reaction to the broadcast the chance to show.
        idleUntil(30) { false }
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(ShadowToast.showedToast("ready"))
    }

    @Test
    fun changeWithoutActiveNetworkReturns() {
        val app = RuntimeEnvironment.getApplication()
        // Sets no active network, the case this test covers.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The change runs on a thread of its own, which counts as main, so that a hang fails the test.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        // Looper.prepare lets the receiver create handlers on this thread. The daemon flag and the
        // bounded join mean a hang fails on isAlive below instead of blocking the run.
        val change = Thread { Looper.prepare(); ConnectionClass().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        change.isDaemon = true
        change.start()
        change.join(10_000)
        // Clears the delegate so later tests get the default executor again.
        ArchTaskExecutor.getInstance().setDelegate(null)
        assertFalse(change.isAlive)
    }
}
