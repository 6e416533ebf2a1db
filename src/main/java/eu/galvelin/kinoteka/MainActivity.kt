/*
 * Hosts the cinema web page in a full-screen WebView and lays two views over it, the native
 * player's frame and its subtitle view, both owned by NativnyPrehravac. The page drives the player
 * through the KinotekaNativ JavaScript bridge. Each bridge message is parsed as JSON and handed to
 * prehravac.spracuj on the main thread. Replies go back by evaluating a call to the page's
 * kinotekaNativ function. Lifecycle callbacks forward to the update coordinator on start, resume
 * and destroy, and pause the player when the activity pauses.
 */
package eu.galvelin.kinoteka

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import eu.galvelin.kinoteka.update.UpdateCoordinator
import org.json.JSONException
import org.json.JSONObject

/** Webová stránka kina, nad ňou natívny prehrávač, ktorý stránka riadi správami; k tomu kontrola aktualizácií. */
class MainActivity : AppCompatActivity() {
    /**
     * All three fields are set in onCreate, which runs before the other lifecycle callbacks here.
     * This is why onStart, onResume, onPause and onDestroy can use them.
     */
    private lateinit var web: WebView
    private lateinit var prehravac: NativnyPrehravac
    private lateinit var aktualizacie: UpdateCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient makes the WebView load followed links itself instead of
            // passing them to another app.
            webViewClient = WebViewClient()
        }
        // The cookie lambda reads the web's cookie each time it is called, so a cookie set later
        // is still seen, and a missing cookie becomes an empty string. The sending script's guard
        // skips the call while the page has not yet defined window.kinotekaNativ.
        prehravac = NativnyPrehravac(
            this,
            web.settings.userAgentString,
            cookie = { CookieManager.getInstance().getCookie(BuildConfig.WEB_URL) ?: "" },
            posli = { sprava -> web.evaluateJavascript("window.kinotekaNativ && kinotekaNativ($sprava)", null) },
            naAktivitu = { zobrazena ->
                // Obrazovka ostane zapnutá, kým je natívna plocha zobrazená.
                if (zobrazena) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            },
        )
        // The bridge is registered before loadUrl so the page's scripts can see it on the first
        // load.
        web.addJavascriptInterface(Most(), "KinotekaNativ")
        // The order of addView sets the stacking: the WebView at the bottom, the player frame over
        // it, and the subtitles on top, anchored to the bottom edge.
        setContentView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(prehravac.ram, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(prehravac.titulkyView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        aktualizacie = UpdateCoordinator(this)
        web.loadUrl(BuildConfig.WEB_URL)
    }

    /** Správy stránky; prichádzajú na vlákne WebView, prehrávač ich spracuje na hlavnom. */
    private inner class Most {
        @JavascriptInterface
        fun posli(sprava: String) {
            // Text from the page that is not valid JSON is dropped with no reply to the page.
            val json = try {
                JSONObject(sprava)
            } catch (e: JSONException) {
                return
            }
            runOnUiThread { prehravac.spracuj(json) }
        }
    }

    override fun onStart() {
        super.onStart()
        aktualizacie.onStart()
    }

    override fun onResume() {
        super.onResume()
        aktualizacie.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses together with the activity; the player test expects a pozastavene event
        // right after the activity is paused.
        prehravac.pozastav()
    }

    override fun onDestroy() {
        // Player and coordinator are released before super.onDestroy, while the activity still
        // exists.
        prehravac.uvolni()
        aktualizacie.onDestroy()
        super.onDestroy()
    }
}
