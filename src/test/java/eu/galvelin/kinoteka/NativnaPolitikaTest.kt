/*
 * Checks NativnaPolitika's rules with worked values: the https and host test, cookie splitting,
 * the clamped subtitle size, and the time conversion in both directions. The host cases expect
 * BuildConfig.WEB_HOST to be the host used here.
 */
package eu.galvelin.kinoteka

import eu.galvelin.kinoteka.NativnaPolitika.casPeriodyMs
import eu.galvelin.kinoteka.NativnaPolitika.cielVOkneMs
import eu.galvelin.kinoteka.NativnaPolitika.povolenaAdresa
import eu.galvelin.kinoteka.NativnaPolitika.povolenyHost
import eu.galvelin.kinoteka.NativnaPolitika.rozdelCookie
import eu.galvelin.kinoteka.NativnaPolitika.velkostTitulkovSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativnaPolitikaTest {
    @Test
    fun lenHttpsNaHosteWebu() {
        assertTrue(povolenyHost("https", "Cinema.Example"))
        assertFalse(povolenyHost("http", "cinema.example"))
        assertTrue(povolenaAdresa("https://CINEMA.example/kinoteka/film.m3u8?x=1"))
        assertFalse(povolenaAdresa("http://cinema.example/film.m3u8"))
        // A host that only begins with the allowed host is a different host and is refused.
        assertFalse(povolenaAdresa("https://cinema.example.elsewhere.example/film.m3u8"))
        // Strings that do not parse as a URL are refused rather than throwing.
        assertFalse(povolenaAdresa(" "))
        assertFalse(povolenaAdresa("https://"))
    }

    @Test
    fun cookieRelacie() {
        // Spaces around names and values are trimmed, the empty part and the part with no name
        // drop out, and the value keeps its own second '='.
        assertEquals(listOf("a" to "1", "token" to "x=y"), rozdelCookie(" a = 1 ;; =bez mena; token=x=y"))
    }

    @Test
    fun velkostTitulkovVMedziach() {
        assertEquals(42f, velkostTitulkovSp(1.5), 0f)
        assertEquals(14f, velkostTitulkovSp(0.1), 0f)
        assertEquals(84f, velkostTitulkovSp(10.0), 0f)
    }

    @Test
    fun casPeriodyAPolohaVOkne() {
        // 12.5 s plus a 2,000 ms offset gives 14,500. −5 s plus 1,000 would give −4,000, which is
        // clamped to 0.
        assertEquals(14_500L, cielVOkneMs(12.5, 2_000))
        assertEquals(0L, cielVOkneMs(-5.0, 1_000))
        assertEquals(12_500L, casPeriodyMs(14_500, 2_000))
    }
}
