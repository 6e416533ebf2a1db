package eu.galvelin.kinoteka.update

import java.io.File

/**
 * Each download outcome; only Ok carries a file to inspect.
 */
sealed class DownloadResult {
    /** The file and the SHA-256 (hex) of what was downloaded. */
    data class Ok(val file: File, val sha256: String) : DownloadResult()

    /** The transfer broke off. */
    data class Interrupted(val cause: String, val bytes: Long) : DownloadResult()

    /** SHA-256 does not equal the expected one. */
    data class WrongSha(val expected: String, val actual: String) : DownloadResult()

    data class HttpError(val code: Int) : DownloadResult()
    /**
     * target keeps where the refused redirect pointed.
     */
    data class RedirectRefused(val target: String) : DownloadResult()
    data object Cancelled : DownloadResult()
}
