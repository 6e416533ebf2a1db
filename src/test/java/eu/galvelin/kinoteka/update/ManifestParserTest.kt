/*
 * Checks ManifestParser.parse with a given allowed download host. A full manifest comes back with
 * its version name trimmed and its sha256 in lower case. Each kind of bad input is rejected with
 * its own Reason, which is read from the ManifestException.
 */
package eu.galvelin.kinoteka.update

import eu.galvelin.kinoteka.update.ManifestException.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class ManifestParserTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "AB".repeat(32)
    private val url = "https://downloads.example/kinoteka/android/kinoteka-6.apk"

    private fun dovod(text: String): Reason? = try {
        ManifestParser.parse(text, "downloads.example")
        null
    } catch (e: ManifestException) {
        e.reason
    }

    @Test
    fun celyManifest() {
        // The allowed host is passed in upper case, so the host comparison ignores case.
        val m = ManifestParser.parse(
            """{"versionCode":6,"versionName":" 1.3.0 ","minSupportedVersionCode":4,"apkUrl":"$url","sha256":"$sha",
            "releaseNotes":"Opravy.","mandatory":true,"channel":"stable","publishedAt":"2026-12-01"}""",
            "DOWNLOADS.example",
        )
        assertEquals(UpdateManifest(6, "1.3.0", 4, url, sha.lowercase(), "Opravy.", true, "stable", "2026-12-01"), m)
    }

    @Test
    fun kazdyDovodOdmietnutia() {
        fun manifest(versionCode: String = "6", apkUrl: String = url, sha256: String = sha) =
            """{"versionCode":$versionCode,"versionName":"1.3.0","apkUrl":"$apkUrl","sha256":"$sha256"}"""
        assertEquals(null, dovod(manifest()))
        // Padding with MAX_BYTES spaces pushes the text over the limit while the JSON stays valid.
        assertEquals(Reason.TOO_LARGE, dovod(manifest() + " ".repeat(ManifestParser.MAX_BYTES)))
        assertEquals(Reason.INVALID_JSON, dovod("{\"versionCode\":"))
        assertEquals(Reason.MISSING_FIELD, dovod("""{"versionCode":6,"versionName":"1.3.0","apkUrl":"$url"}"""))
        // A version code given as a string has the wrong type.
        assertEquals(Reason.BAD_FIELD, dovod(manifest(versionCode = "\"6\"")))
        // An explicit port makes the URL unacceptable even with the allowed scheme and host.
        assertEquals(Reason.BAD_URL, dovod(manifest(apkUrl = "https://downloads.example:8443/kinoteka-6.apk")))
        assertEquals(Reason.BAD_SHA256, dovod(manifest(sha256 = "ab")))
        if (Reason.values().size != 6) fail("a new Reason needs its case here")
    }
}
