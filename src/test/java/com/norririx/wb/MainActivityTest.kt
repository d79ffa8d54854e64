/*
 * Robolectric tests for MainActivity's web-page shell. Each test starts from a fully set-up
 * activity whose container holds WebView pages. The tests drive the bottom navigation and the
 * WebView client and check page visibility, loaded URLs, history navigation, cookies, toasts, the
 * permission request and teardown. Selecting a tab always goes through select, which drains the
 * main looper before any assertion.
 */
package com.norririx.wb

import android.Manifest.permission.POST_NOTIFICATIONS
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val container = activity.findViewById<FrameLayout>(R.id.webViewContainer)
    private fun page(i: Int) = container.getChildAt(i) as WebView
    /**
     * One flag per container child in order, e.g. [true, false, false] when only the first page is
     * visible.
     */
    private fun visible() = (0 until container.childCount).map { page(it).visibility == View.VISIBLE }
    private fun select(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        // Runs work queued on the main looper by the selection, so its effects exist before the
        // test asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test fun launchHidesActionBarAsksForNotificationsAndShowsHome() {
        assertEquals(false, activity.supportActionBar!!.isShowing)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(listOf(true, false, false), visible())
        assertEquals("https://site.example", shadowOf(page(0)).lastLoadedUrl)
        // With the permission already granted, a second launch must not request it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val run = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(run.get()).lastRequestedPermission)
        // Pages are captured before destroy so their destroy flags can be checked afterwards.
        val pages = (0..2).map { run.get().findViewById<FrameLayout>(R.id.webViewContainer).getChildAt(it) as WebView }
        run.destroy()
        assertEquals(listOf(true, true, true), pages.map { shadowOf(it).wasDestroyCalled() })
    }

    @Test fun progressBarShowsWhileAPageLoads() {
        val bar = activity.findViewById<View>(R.id.progressBar)
        val client = shadowOf(page(0)).webViewClient
        client.onPageStarted(page(0), "https://site.example", null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(page(0), "https://site.example")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun homeTabShowsOnlyHome() {
        // Visibility is scrambled first, so the home tab must actively restore it.
        page(0).visibility = View.GONE
        page(2).visibility = View.VISIBLE
        select(R.id.nav_home)
        assertEquals(listOf(true, false, false), visible())
    }

    @Test fun backTabStepsBackOrSaysThereIsNoPage() {
        // History starts empty, so this selection only shows the toast; after two pushed entries
        // it calls goBack exactly once.
        select(R.id.nav_bonus)
        assertEquals("Geri gidilecek sayfa yok", ShadowToast.getTextOfLatestToast())
        shadowOf(page(0)).pushEntryToHistory("https://site.example/a")
        shadowOf(page(0)).pushEntryToHistory("https://site.example/b")
        select(R.id.nav_bonus)
        assertEquals(1, shadowOf(page(0)).goBackInvocations)
    }

    @Test fun resetTabClearsCookiesAndReloadsANewHome() {
        CookieManager.getInstance().setCookie("https://site.example", "a=1")
        val old = page(0)
        // The reset replaces every page with one new WebView reloading the home URL.
        select(R.id.nav_profile)
        assertNull(CookieManager.getInstance().getCookie("https://site.example"))
        assertEquals(1, container.childCount)
        assertNotSame(old, page(0))
        assertEquals("https://site.example", shadowOf(page(0)).lastLoadedUrl)
        assertEquals(listOf(true), visible())
    }
}
