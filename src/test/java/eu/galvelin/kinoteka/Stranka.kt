/*
 * Test helpers that let a test act as MainActivity's web page. ZaznamovyWebView, installed as the
 * WebView shadow, records every script the app evaluates. Stranka starts the activity, finds its
 * WebView and calls the bridge's posli by reflection. It turns the recorded scripts back into the
 * JSON messages the app sent. It also advances the main looper's clock and collects the visible
 * texts of shown dialogs.
 */
package eu.galvelin.kinoteka

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app runs in the page, not only the last one. */
@Implements(WebView::class)
class ZaznamovyWebView : ShadowWebView() {
    val skripty = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        skripty.add(script)
        // Calling the base shadow keeps Robolectric's normal handling of each script.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The web page's part, for MainActivity under Robolectric (with [ZaznamovyWebView] as a shadow):
 * it hands messages to the "KinotekaNativ" bridge and reads what the app sends back.
 */
class Stranka {
    val aktivita: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The content view's first child is MainActivity's FrameLayout, and the WebView is that
     * layout's first child because it was added first.
     */
    val web = (aktivita.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    /**
     * The object MainActivity registered under the name KinotekaNativ.
     */
    private val most = shadowOf(web).getJavascriptInterface("KinotekaNativ")

    fun posli(sprava: String) {
        // Reflection is needed because the bridge's class is a private inner class. The call runs
        // on the test thread, which is the main looper's thread.
        most.javaClass.getMethod("posli", String::class.java).apply { isAccessible = true }.invoke(most, sprava)
    }

    /** Messages the app sent to the page, oldest first. */
    fun spravy(): List<JSONObject> = Shadow.extract<ZaznamovyWebView>(web).skripty
        .map { JSONObject(it.substringAfter("kinotekaNativ(").removeSuffix(")")) }

    /**
     * Gives only the typ of each udalost message, in the order the messages were sent.
     */
    fun udalosti(): List<String> = spravy().filter { it.optString("t") == "udalost" }.map { it.getString("typ") }

    fun cakaj(ms: Long) {
        // Runs every task due within ms on the main looper's clock and moves the clock forward; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Title, message and buttons of each dialog shown so far. */
    fun dialogy(): List<String> = ShadowDialog.getShownDialogs().map { texty(it).joinToString(" | ") }

    companion object {
        /**
         * The walk starts from the dialog window's decor view.
         */
        fun texty(dialog: Dialog): List<String> = texty(dialog.window!!.decorView)

        private fun texty(v: View): List<String> = when {
            // Hidden views add nothing, blank texts are dropped, and groups are walked depth
            // first, so the texts follow the view order.
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texty(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
