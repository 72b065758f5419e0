/*
 * Checks the main screen on Robolectric: its four buttons carry these labels in this order, the
 * live button starts PlayerClass by class name, and each of the other three starts an ACTION_VIEW
 * intent with its own fixed URI.
 */
package com.zenveto.exoforboss

import android.content.Intent
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * As a field initializer this runs once per test method, because JUnit makes a new instance
     * for each test, so every test gets a freshly created, started and resumed activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsItsFourButtons() {
        val words = listOf(R.id.live, R.id.facebook, R.id.website, R.id.whatsapp)
            .map { activity.findViewById<Button>(it).text.toString() }
        assertEquals(listOf("Live", "Facebook", "Website", "WhatsApp"), words)
    }

    @Test
    fun eachButtonStartsItsIntent() {
        // nextStartedActivity returns the oldest started intent and removes it from the queue, so
        // each click must be read straight after it is made or a later check would see an earlier
        // intent.
        fun click(id: Int): Intent {
            activity.findViewById<Button>(id).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(PlayerClass::class.java.name, click(R.id.live).component!!.className)
        for ((id, page) in listOf(R.id.facebook to "https://www.facebook.com/sample-channel-page",
                R.id.website to "https://tv-channel.example/", R.id.whatsapp to "tel:+15550100000")) {
            val intent = click(id)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(page), intent.data)
        }
    }
}
