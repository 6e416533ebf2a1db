/*
 * Exercises UpdateDownloader against a local MockWebServer over plain HTTP, which the test flag
 * allows, using a 100,000-byte body and its SHA-256. The downloader writes into a .part file next
 * to the target and keeps only the target when the hash matches. The cases cover a full download
 * and resuming a part by Range. They also cover a server that ignores or refuses the range, a
 * wrong hash, a redirect to another host, and a connection cut in the middle of the body.
 */
package eu.galvelin.kinoteka.update

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateDownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * Each byte depends on its position, so a chunk written at the wrong offset changes the file's
     * content and its hash.
     */
    private val obsah = ByteArray(100_000) { (it * 7).toByte() }
    private val sha = ApkInspector.sha256Hex(obsah)
    private val ciel by lazy { File(tmp.root, "kinoteka-6.apk") }
    private val part by lazy { File(tmp.root, "kinoteka-6.apk.part") }

    @After
    fun stop() = server.shutdown()

    /**
     * Every test downloads the same path on the mock server into ciel and expects the hash of
     * obsah.
     */
    private fun stiahni() = UpdateDownloader("downloads.example", allowInsecureForTests = true)
        .download(server.url("/kinoteka-6.apk").toString(), ciel, sha)

    private fun telo(bajty: ByteArray) = MockResponse().setBody(Buffer().write(bajty))

    /**
     * A successful result names the target and the hash, the file holds exactly obsah, and the
     * part file is gone.
     */
    private fun stiahnuty(vysledok: DownloadResult) {
        assertEquals(DownloadResult.Ok(ciel, sha), vysledok)
        assertArrayEquals(obsah, ciel.readBytes())
        assertFalse(part.exists())
    }

    @Test
    fun celySubor() {
        server.enqueue(telo(obsah))
        stiahnuty(stiahni())
        // With no part file, no Range header is sent.
        assertNull(server.takeRequest().getHeader("Range"))
    }

    @Test
    fun pokracujeOdPartuPri206() {
        // A 40,000-byte part leads to a request from byte 40000, and the 206 body supplies the
        // remaining 60,000 bytes.
        part.writeBytes(obsah.copyOf(40_000))
        server.enqueue(telo(obsah.copyOfRange(40_000, obsah.size)).setResponseCode(206)
            .setHeader("Content-Range", "bytes 40000-99999/100000"))
        stiahnuty(stiahni())
        assertEquals("bytes=40000-", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun odpoved200NaRozsahNahradiPart() {
        // The server answers the range with a full 200 body, so the 500 old bytes must be
        // replaced, not kept in front.
        part.writeBytes(ByteArray(500))
        server.enqueue(telo(obsah))
        stiahnuty(stiahni())
    }

    @Test
    fun odpoved416ZacneOdznova() {
        part.writeBytes(ByteArray(500))
        // A 416 for bytes=500- makes the downloader ask again without a Range header, and the
        // second response is the full body.
        server.enqueue(MockResponse().setResponseCode(416))
        server.enqueue(telo(obsah))
        stiahnuty(stiahni())
        assertEquals("bytes=500-", server.takeRequest().getHeader("Range"))
        assertNull(server.takeRequest().getHeader("Range"))
    }

    @Test
    fun zlyHashZmazePart() {
        // One byte short, the hash does not match, and both the part and the target are deleted.
        server.enqueue(telo(obsah.copyOf(99_999)))
        assertTrue(stiahni() is DownloadResult.WrongSha)
        assertFalse(part.exists() || ciel.exists())
    }

    @Test
    fun presmerovanieNaInyHostSaOdmietne() {
        // The redirect is not followed, and the result carries the refused location.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://elsewhere.example/kinoteka-6.apk"))
        assertEquals(DownloadResult.RedirectRefused("https://elsewhere.example/kinoteka-6.apk"), stiahni())
    }

    @Test
    fun kratsieTeloNezOhlaseneOstaneVParte() {
        // The connection drops inside the body. The bytes received stay in the part file for a
        // later resume, and no target is created.
        server.enqueue(telo(obsah).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertTrue(stiahni() is DownloadResult.Interrupted)
        assertTrue(part.length() in 1 until obsah.size)
        assertFalse(ciel.exists())
    }
}
