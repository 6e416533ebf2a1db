package eu.galvelin.kinoteka.update

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sťahovač APK. Po padnutí siete (alebo po zrušení) musí vedieť POKRAČOVAŤ, nie začínať od nuly.
 *
 * Bezpečnostné pravidlá:
 *  1. cieľ musí byť https na `allowedHost`, žiadne prihlasovacie údaje,
 *     žiaden explicitný port okrem 443
 *  2. presmerovanie smie nasmerovať iba na tú istú povolenú adresu (najviac 3-krát),
 *     inak padá
 *  3. v cieli APK iba ak sedí SHA-256; keď nesedí, `.part` sa zmaže
 *  4. nekomprimovaný prenos (`Accept-Encoding identity`) – kompresia by menila bajty a tým hash
 *  5. keď počet prijatých bajtov nesedí s ohlásenou dĺžkou, `.part` sa nepovýši
 *
 * Rozpracovaný prenos žije ako `<cieľ>.part`; hash sa drží cez celý život sťahovania
 * (`.part` sa pri resume najprv znovu prejde, aby vznikol rozbeh hashu).
 */
class UpdateDownloader(
    private val allowedHost: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val allowInsecureForTests: Boolean = false,
) {

    private companion object {
        const val MAX_REDIRECTS = 3
        const val BUFFER = 64 * 1024
    }

    /**
     * Sťahuje `url` do `<target>.part` a na SHA-256 zhodu ho povýši na `target`.
     * Keď `.part` už existuje, pokračuje (`Range`). [onProgress] dostáva (stiahnuté, celkom).
     */
    fun download(
        url: String,
        target: File,
        expectedSha256: String,
        onProgress: (bytesSoFar: Long, totalBytes: Long) -> Unit = { _, _ -> },
        cancel: AtomicBoolean = AtomicBoolean(false),
    ): DownloadResult {
        val part = File(target.parentFile, target.name + ".part")
        target.parentFile?.mkdirs()

        var currentUrl = url
        var redirects = 0
        while (true) {
            if (cancel.get()) return DownloadResult.Cancelled
            // This is recomputed on every pass, so after the 416 branch deletes `.part` the retry
            // sends no Range header.
            val resumeFrom = if (part.exists()) part.length() else 0L
            val connection = open(currentUrl, resumeFrom)
            try {
                val code = connection.responseCode
                when {
                    code in 300..399 -> {
                        val next = connection.getHeaderField("Location")
                            ?: return DownloadResult.HttpError(code)
                        val resolved = runCatching { URI(currentUrl).resolve(next).toString() }
                            .getOrElse { return DownloadResult.RedirectRefused(next) }
                        // `++redirects` runs only when the host passes, and the counter is never
                        // reset, so a fourth hop is refused.
                        if (!hostOk(resolved) || ++redirects > MAX_REDIRECTS) {
                            return DownloadResult.RedirectRefused(resolved)
                        }
                        currentUrl = resolved
                        continue
                    }
                    code == 416 && resumeFrom > 0 -> {
                        // server odmietol rozsah od dĺžky `.part` → stiahnuť celé odznova
                        part.delete()
                        continue
                    }
                    code != 200 && code != 206 -> return DownloadResult.HttpError(code)
                }

                // A 200 reply to a Range request carries the whole body, so only a 206 with an
                // existing `.part` counts as a resume. Otherwise the stale `.part` is dropped on
                // the next line.
                val resumed = code == 206 && resumeFrom > 0
                if (!resumed && part.exists()) part.delete()

                val hash = MessageDigest.getInstance("SHA-256")
                var done = 0L
                if (resumed) {
                    // The digest must cover the entire file, so the bytes already on disk are
                    // hashed first. `done` then starts at their count, e.g. 400 B.
                    FileInputStream(part).use { done += feed(it, hash) }
                }
                val total = totalLength(connection, resumed, done)

                RandomAccessFile(part, "rw").use { out ->
                    if (resumed) out.seek(done) else out.setLength(0)
                    val buffer = ByteArray(BUFFER)
                    try {
                        connection.inputStream.use { input ->
                            while (true) {
                                if (cancel.get()) return DownloadResult.Cancelled
                                val read = input.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                hash.update(buffer, 0, read)
                                done += read
                                onProgress(done, total)
                            }
                        }
                    } catch (e: IOException) {
                        return DownloadResult.Interrupted(e.message ?: e.javaClass.simpleName, done)
                    }
                }

                // A total of -1 (unknown) skips this check, and only the hash guards completeness.
                if (total > 0 && done != total) {
                    // server zavrel spojenie v strede tela → nepovyšovať nekompletný .part
                    return DownloadResult.Interrupted(
                        "nekompletne telo: $done z $total B",
                        done,
                    )
                }

                // This gives lowercase hex, two characters per byte, 64 characters for SHA-256.
                val actual = hash.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    part.delete() // korumpovaný/cudzí obsah nesmie prežiť v cache
                    return DownloadResult.WrongSha(expectedSha256.lowercase(), actual)
                }
                // File.renameTo may fail when the destination exists, so the old file is removed
                // first.
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) {
                    return DownloadResult.Interrupted("subor sa nepodarilo premenovat", done)
                }
                return DownloadResult.Ok(target, actual)
            } catch (e: IOException) {
                // pripojenie/čítanie spadlo (timeout, reset…) → zachovať .part, ponúknuť reštart
                return DownloadResult.Interrupted(
                    e.message ?: e.javaClass.simpleName,
                    if (part.exists()) part.length() else 0L,
                )
            } finally {
                // This runs on every exit, including `continue` after a redirect or a 416.
                connection.disconnect()
            }
        }
    }

    /**
     * Any URI parse failure counts as a disallowed host.
     */
    private fun hostOk(url: String): Boolean = runCatching {
        val u = URI(url)
        if (allowInsecureForTests) {
            // režim pre testy: povolený iba lokálny server
            u.host == "127.0.0.1" || u.host == "localhost"
        } else {
            // A port of -1 means none was given in the URL.
            u.scheme == "https" &&
                u.host?.lowercase() == allowedHost.lowercase() &&
                u.userInfo == null &&
                (u.port == -1 || u.port == 443)
        }
    }.getOrDefault(false)

    private fun open(url: String, resumeFrom: Long): HttpURLConnection {
        // This throws IllegalArgumentException before the try, so it reaches the caller instead of
        // becoming Interrupted.
        require(hostOk(url)) { "nepovoleny cieľ: $url" }
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are handled by the loop so that each Location goes through hostOk.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty(
            "Accept", "application/vnd.android.package-archive, application/octet-stream",
        )
        // komprimácia by zmenila bajty a tým aj hash
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=$resumeFrom-")
        return connection
    }

    /** Hash už uloženého `.part` (pri resume) po častiach – nie celý súbor v RAM; vracia počet bajtov. */
    private fun feed(input: InputStream, md: MessageDigest): Long {
        val buffer = ByteArray(BUFFER)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return total
            md.update(buffer, 0, read)
            total += read
        }
    }

    /**
     * Celková dĺžka. Pri pokračovaní berie celkovú veľkosť z `Content-Range` (za `/`); ak chýba,
     * počíta sa ako už stiahnuté + `Content-Length`, a keď nie je ani to, vráti -1.
     */
    private fun totalLength(conn: HttpURLConnection, resumed: Boolean, alreadyHave: Long): Long {
        if (resumed) {
            val range = conn.getHeaderField("Content-Range")
            val fromRange = range?.substringAfter('/', "")?.toLongOrNull()
            // "bytes 400-999/1000" yields 1000. A "*" total does not parse, so it falls back to
            // 400 already held plus Content-Length 600 = 1000.
            if (fromRange != null) return fromRange
            val remaining = conn.contentLengthLong
            return if (remaining >= 0) alreadyHave + remaining else -1
        }
        return conn.contentLengthLong
    }
}
