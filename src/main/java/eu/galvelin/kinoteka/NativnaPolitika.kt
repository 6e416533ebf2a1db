/*
 * Holds plain rules for the native player that need no Android: which URLs it may open, how a
 * cookie string is split into pairs, how large subtitles are, and how a period's time maps to a
 * position in the player's window and back.
 */
package eu.galvelin.kinoteka

import kotlin.math.roundToLong
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Pravidlá natívneho prehrávača bez Androidu: povolené adresy, cookie relácie, titulky, čas. */
object NativnaPolitika {
    /** Veľkosť titulkov pri faktore 1, v sp. */
    private const val TITULKY_SP = 28f

    /** Len https na hoste webu (host bez ohľadu na veľkosť písmen). */
    fun povolenyHost(scheme: String, host: String): Boolean =
        scheme == "https" && host.equals(BuildConfig.WEB_HOST, ignoreCase = true)

    /** Adresa sa dá prečítať a jej schéma a host prejdú [povolenyHost]. */
    fun povolenaAdresa(url: String): Boolean {
        val u = url.toHttpUrlOrNull() ?: return false
        return povolenyHost(u.scheme, u.host)
    }

    /** "a=1; b=2" → [(a, 1), (b, 2)]; časť bez mena sa vynechá, hodnota smie obsahovať '='. */
    fun rozdelCookie(cookie: String): List<Pair<String, String>> =
        cookie.split(';').mapNotNull { cast ->
            val meno = cast.substringBefore('=', "").trim()
            // A part with no '=' at all is also dropped, because substringBefore then returns the
            // empty default. For example, " a = 1 ;; =x" splits into " a = 1 ", "" and " =x",
            // which leaves only (a, 1).
            if (meno.isEmpty()) null else meno to cast.substringAfter('=').trim()
        }

    /**
     * The factor is clamped to 0.5..3.0 before it scales 28 sp. So 1.5 gives 42, 0.1 gives 14 and
     * 10 gives 84.
     */
    fun velkostTitulkovSp(faktor: Double): Float = TITULKY_SP * faktor.coerceIn(0.5, 3.0).toFloat()

    /** Čas periódy v sekundách → poloha v okne v ms, ktorú čaká `seekTo`; nie pod 0. */
    fun cielVOkneMs(casS: Double, periodaVOkneMs: Long): Long =
        ((casS * 1000).roundToLong() + periodaVOkneMs).coerceAtLeast(0)

    /** Poloha v okne → čas periódy v ms. */
    fun casPeriodyMs(oknoMs: Long, periodaVOkneMs: Long): Long = oknoMs - periodaVOkneMs
}
