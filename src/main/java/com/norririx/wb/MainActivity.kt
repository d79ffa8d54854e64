/*
 * Wraps a website in a single screen that stacks three WebViews in one FrameLayout and keeps only
 * one of them visible at a time. All three views share one progress bar through their clients.
 * Bottom navigation drives the views: home shows the home view, bonus steps the home view back in
 * its history, and profile wipes cookies and web storage, then swaps in a freshly created home
 * view. On Android 13 and later, notification permission is requested at startup.
 */
package com.norririx.wb

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    /**
     * These views are fields so showWebView and onDestroy can reach them. The profile action
     * reassigns webViewHome, so this field always holds the current home instance.
     */
    private lateinit var webViewHome: WebView
    private lateinit var webViewBonus: WebView
    private lateinit var webViewProfile: WebView
    /**
     * Every WebView's client toggles this one bar, so whichever page started or finished last
     * decides whether it shows.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        // Bildirim izni iste
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), which is why
            // the check is gated on the SDK version.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        val webViewContainer = findViewById<FrameLayout>(R.id.webViewContainer)
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // This is assigned before any WebView is created because each view's client writes to it
        // when a page starts or finishes.
        progressBar = findViewById(R.id.progressBar)

        // WebView örnekleri oluştur
        webViewHome = createWebView("https://site.example")
        webViewBonus = createWebView("")
        webViewProfile = createWebView("")

        // Container'a ekle
        webViewContainer.addView(webViewHome)
        webViewContainer.addView(webViewBonus)
        webViewContainer.addView(webViewProfile)

        // İlk açılan sayfa
        showWebView(webViewHome)

        // Every branch falls through to the final true, which marks the tapped item as selected.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    showWebView(webViewHome)
                }
                R.id.nav_bonus -> {
                    // This branch switches no view; it moves the home view one page back, or shows
                    // a short toast when there is no history.
                    if (webViewHome.canGoBack()) webViewHome.goBack() else Toast.makeText(this, "Geri gidilecek sayfa yok", Toast.LENGTH_SHORT).show()
                }
                R.id.nav_profile -> {
                    // Çerezleri sil ve sayfayı sıfırla
                    val cookieManager = CookieManager.getInstance()
                    // Cookie removal is asynchronous, so the rest of the reset runs in its
                    // callback and the new home view loads only after the cookies are gone.
                    cookieManager.removeAllCookies { success ->
                        // Flush cookies
                        cookieManager.flush()

                        // WebStorage temizle
                        WebStorage.getInstance().deleteAllData()

                        // WebView geçmişini sıfırla
                        webViewHome.clearHistory()
                        webViewHome.clearCache(true)
                        webViewHome.clearFormData()

                        // Sayfayı tamamen yeniden yükle (temiz oturum)
                        webViewHome.destroy() // mevcut WebView'u kaldır
                        // The old instance is destroyed and must not be touched again, so the
                        // field is pointed at a new view right away.
                        webViewHome = createWebView("https://site.example") // yeniden oluştur
                        // This detaches all three views, bonus and profile included, so only the
                        // new home view remains in the container.
                        webViewContainer.removeAllViews()
                        webViewContainer.addView(webViewHome)
                        showWebView(webViewHome)
                    }
                }
            }
            true
        }
    }

    override fun onDestroy() {
        // This destroys whichever instance webViewHome holds now; any replaced home view was
        // already destroyed by the profile action.
        listOf(webViewHome, webViewBonus, webViewProfile).forEach { it.destroy() }
        super.onDestroy()
    }

    /**
     * Each view gets JavaScript, DOM storage, full size with a 36 dp top margin and a progress-bar
     * client. It begins loading before it is attached anywhere.
     */
    private fun createWebView(url: String): WebView {
        val webView = WebView(this)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Üstte boşluk bırak
        params.topMargin = dpToPx(36)
        webView.layoutParams = params

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = ProgressBar.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Any finished page hides the bar, even while another view is still loading.
                progressBar.visibility = ProgressBar.GONE
            }
        }

        webView.loadUrl(url)
        // New views start hidden until showWebView selects one.
        webView.visibility = WebView.GONE
        return webView
    }

    private fun showWebView(target: WebView) {
        val views = listOf(webViewHome, webViewBonus, webViewProfile)
        // The comparison is by reference, so only the matching instance becomes visible.
        views.forEach { it.visibility = if (it == target) WebView.VISIBLE else WebView.GONE }
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // For example, 36 dp at density 2.75 gives 99 px; toInt truncates, so 36 × 1.33 = 47.88
        // becomes 47.
        return (dp * density).toInt()
    }
}
