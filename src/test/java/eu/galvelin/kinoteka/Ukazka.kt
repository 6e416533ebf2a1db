/*
 * Needs the spravy system property to name the message file. It runs every non-blank line as a
 * bridge message with a second of looper time after it, then prints the results and makes no
 * assertion.
 */
package eu.galvelin.kinoteka

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (README), not part of the test run: MainActivity under Robolectric, with this class
 * playing the web page. Each line of the file named by -Dspravy is one control message for the
 * "KinotekaNativ" bridge; after each, the main looper runs one second of its clock. Prints the URL
 * the WebView loaded, every message the app sent to the page and the text of each dialog shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ZaznamovyWebView::class])
class Ukazka {
    @Test
    fun spusti() {
        val s = Stranka()
        // Blank lines are skipped, so messages in the file may be separated by empty lines.
        File(System.getProperty("spravy")).readLines().filter { it.isNotBlank() }.forEach {
            s.posli(it)
            s.cakaj(1000)
        }
        println("WebView: ${shadowOf(s.web).lastLoadedUrl}")
        s.spravy().forEach { println("stránke: $it") }
        s.dialogy().forEach { println("dialóg: $it") }
    }
}
