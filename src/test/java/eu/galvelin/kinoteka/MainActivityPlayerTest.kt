/*
 * Drives MainActivity's native player end to end under Robolectric, with Stranka acting as the
 * page. It sends bridge messages and checks the replies, the ExoPlayer state, the views and the
 * window flag. All steps run in one test because each step depends on the player state left by the
 * one before. cakaj advances the main looper's clock so that playback time moves.
 */
package eu.galvelin.kinoteka

import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ZaznamovyWebView::class])
class MainActivityPlayerTest {
    private val film = "https://cinema.example/kinoteka/film/master.m3u8"
    private val titulky = """[{"url":"https://cinema.example/kinoteka/film/sk.vtt","jazyk":"sk"},{"url":"https://cinema.example/kinoteka/film/en.vtt","jazyk":"en"}]"""

    @Test
    fun stranaRiadiPrehravacCezMost() {
        val s = Stranka()
        val aktivita = s.aktivita.get()
        // Private fields are read by reflection, so renaming prehravac or hrac breaks this test at
        // run time, not at compile time.
        val prehravac = MainActivity::class.java.getDeclaredField("prehravac").apply { isAccessible = true }.get(aktivita) as NativnyPrehravac
        fun hrac() = NativnyPrehravac::class.java.getDeclaredField("hrac").apply { isAccessible = true }.get(prehravac) as ExoPlayer
        fun stav() = s.spravy().last { it.getString("t") == "stav" }
        // Lists the ids of the selected track groups' first formats. Subtitle index 1 is expected
        // to select the track with id t1.
        fun vybranyText() = hrac().currentTracks.groups.filter { it.isSelected }.map { it.getTrackFormat(0).id }
        fun obrazovkaZapnuta() = aktivita.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertEquals(BuildConfig.WEB_URL, org.robolectric.Shadows.shadowOf(s.web).lastLoadedUrl)

        s.posli("""{"t":"otvor","gen":1,"url":"$film","titulky":$titulky}""")
        // cakaj(0) runs the main looper's pending work without moving its clock.
        s.cakaj(0)
        assertEquals(listOf("metadata", "pripraveny"), s.udalosti())
        assertEquals(View.VISIBLE, prehravac.ram.visibility)
        assertTrue(obrazovkaZapnuta())

        s.posli("""{"t":"hraj","gen":1}""")
        s.cakaj(1000)
        assertEquals("hra", s.udalosti().last())
        // After one second of clock at normal speed, the reported time is expected to be about 1
        // s, within 0.3.
        assertEquals(1.0, stav().getDouble("cas"), 0.3)

        s.posli("""{"t":"posun","gen":1,"cas":30}""")
        // The test thread is the main looper's thread, so runOnUiThread handles the seek at once
        // and its reply with time 30 is already recorded.
        assertEquals(30.0, s.spravy().last().getDouble("cas"), 0.001)
        s.posli("""{"t":"rychlost","gen":1,"rychlost":2}""")
        s.posli("""{"t":"hlasitost","gen":1,"hlasitost":0.5}""")
        s.cakaj(1000)
        // From 30 s at double speed, one more second of clock gives about 32 s.
        assertEquals(32.0, stav().getDouble("cas"), 0.3)
        assertEquals(0.5f, hrac().volume)
        s.posli("""{"t":"pauza","gen":1}""")
        s.cakaj(1000)
        // After the pause, the reported time must stay exactly the same over the next two seconds.
        val zastaveny = stav().getDouble("cas")
        s.cakaj(2000)
        assertEquals(zastaveny, stav().getDouble("cas"), 0.0)

        s.posli("""{"t":"titulky","gen":1,"titulky":$titulky,"index":1}""")
        s.cakaj(0)
        assertEquals(listOf("t1"), vybranyText())
        // An index past the end of the list selects no subtitle track and disables the text track
        // type.
        s.posli("""{"t":"titulky","gen":1,"titulky":$titulky,"index":5}""")
        s.cakaj(0)
        assertEquals(emptyList<String>(), vybranyText())
        assertTrue(C.TRACK_TYPE_TEXT in hrac().trackSelectionParameters.disabledTrackTypes)

        s.posli("""{"t":"titulky_velkost","faktor":2}""")
        // Factor 2 gives 56 sp. textSize is in pixels, so it is divided by the pixel size of 1 sp.
        assertEquals(56f, (prehravac.titulkyView as android.widget.TextView).textSize / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, aktivita.resources.displayMetrics))

        val ram = prehravac.ram
        // Ratio 2 in cover mode on a 100×100 frame gives the child a width of 200.
        ram.setPomer(2f)
        s.posli("""{"t":"vyplnenie","rezim":"cover"}""")
        ram.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        assertEquals(200, ram.getChildAt(0).measuredWidth)

        // A URL on another host is refused with a format error carrying the new gen 2, while the
        // film from gen 1 stays loaded.
        s.posli("""{"t":"otvor","gen":2,"url":"https://elsewhere.example/film.m3u8"}""")
        val chyba = s.spravy().last()
        assertEquals(listOf("chyba", 2L, "format"), listOf(chyba.getString("typ"), chyba.getLong("gen"), chyba.getString("druh")))
        assertEquals(film, hrac().currentMediaItem?.uri)

        s.posli("""{"t":"hraj","gen":1}""")
        // Pausing the activity reaches the player through onPause.
        s.aktivita.pause()
        assertEquals("pozastavene", s.udalosti().last())

        s.posli("""{"t":"zavri","gen":1}""")
        assertEquals(View.GONE, prehravac.ram.visibility)
        assertFalse(obrazovkaZapnuta())
        val pocet = s.spravy().size
        // After zavri, a message for gen 1 gets no reply, even after two seconds.
        s.posli("""{"t":"hraj","gen":1}""")
        s.cakaj(2000)
        assertEquals(pocet, s.spravy().size)
    }
}
