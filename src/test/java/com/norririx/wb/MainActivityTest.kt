package com.norririx.wb

import android.Manifest.permission.POST_NOTIFICATIONS
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val container = activity.findViewById<FrameLayout>(R.id.webViewContainer)
    private fun page(i: Int) = container.getChildAt(i) as WebView
    private fun visible() = (0 until container.childCount).map { page(it).visibility == View.VISIBLE }

    @Test fun launchHidesActionBarAsksForNotificationsAndShowsHome() {
        assertEquals(false, activity.supportActionBar!!.isShowing)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(listOf(true, false, false), visible())
        assertEquals("https://site.example", shadowOf(page(0)).lastLoadedUrl)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test fun progressBarShowsWhileAPageLoads() {
        val bar = activity.findViewById<View>(R.id.progressBar)
        val client = shadowOf(page(0)).webViewClient
        client.onPageStarted(page(0), "https://site.example", null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(page(0), "https://site.example")
        assertEquals(View.GONE, bar.visibility)
    }
}
