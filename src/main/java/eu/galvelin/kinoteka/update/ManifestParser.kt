/*
 * Turns manifest JSON text into an UpdateManifest, throwing ManifestException with a Reason at the
 * first failure. parse caps the size, parses the text with org.json, and then reads each field
 * through the local helpers cislo and text. Those helpers reject values of the wrong JSON type
 * instead of coercing them. Fields are checked in argument order, so the earliest bad field
 * decides the error. validateApkUrl is public and parse also calls it for apkUrl.
 */
package eu.galvelin.kinoteka.update

import eu.galvelin.kinoteka.update.ManifestException.Reason.BAD_FIELD
import eu.galvelin.kinoteka.update.ManifestException.Reason.BAD_SHA256
import eu.galvelin.kinoteka.update.ManifestException.Reason.BAD_URL
import eu.galvelin.kinoteka.update.ManifestException.Reason.INVALID_JSON
import eu.galvelin.kinoteka.update.ManifestException.Reason.MISSING_FIELD
import eu.galvelin.kinoteka.update.ManifestException.Reason.TOO_LARGE
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

/**
 * Validacia manifestu aktualizacie.
 */
object ManifestParser {
    /**
     * parse compares this against text.length, which counts UTF-16 chars.
     */
    const val MAX_BYTES = 65_536
    /**
     * Anchored, so the whole string must be exactly 64 hex digits in either case.
     */
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

    // apkUrl musi byt https na povolenom hoste, bez userinfo a cudzieho portu, s cestou na .apk
    fun validateApkUrl(url: String, allowedHost: String) {
        // Length is capped before the URI is parsed.
        if (url.length > 300) throw ManifestException(BAD_URL, "apkUrl je prilis dlhy")
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            throw ManifestException(BAD_URL, "apkUrl nie je platny")
        }
        // A relative URL has a null scheme and fails here.
        if (uri.scheme?.lowercase() != "https") throw ManifestException(BAD_URL, "apkUrl musi byt https")
        // Host comparison ignores case, and a null host always fails.
        if (uri.host?.lowercase() != allowedHost.lowercase()) {
            throw ManifestException(BAD_URL, "apkUrl musi smerovat na $allowedHost")
        }
        // Port -1 means no port was given. An explicit :443 passes, but :8443 fails.
        if (uri.userInfo != null || (uri.port != -1 && uri.port != 443)) {
            throw ManifestException(BAD_URL, "apkUrl nesmie mat pouzivatela ani port")
        }
        // Case-sensitive and on the path only, so "/app.APK" or "/x?f=a.apk" fails.
        if (!uri.path.orEmpty().endsWith(".apk")) throw ManifestException(BAD_URL, "apkUrl musi koncit .apk")
    }

    fun parse(text: String, allowedHost: String): UpdateManifest {
        // The size check runs before JSON parsing.
        if (text.length > MAX_BYTES) throw ManifestException(TOO_LARGE, "manifest je prilis velky")
        val j = try {
            // Malformed text, or text that is not a JSON object, ends up as INVALID_JSON.
            JSONObject(text)
        } catch (e: JSONException) {
            throw ManifestException(INVALID_JSON, "manifest nie je platny JSON")
        }

        // bool aj numericke polia musia byt strikt JSONObject.put(...) typu:
        // String "true" ani Double 2.9 sa tichym opt*-coercionom nesipu
        fun cislo(key: String, required: Boolean, default: Int = 0): Int {
            // An absent key and a JSON null are treated the same.
            if (!j.has(key) || j.isNull(key)) {
                if (required) throw ManifestException(MISSING_FIELD, "chyba $key")
                return default
            }
            val v = j.get(key)
            val range = Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
            // 2.9 arrives as a Double and 3000000000 as an out-of-range Long, so both fail, as
            // does the string "5".
            val ok = v is Int || (v is Long && v in range)
            if (!ok) throw ManifestException(BAD_FIELD, "$key musi byt cele cislo")
            return (v as Number).toInt()
        }

        fun text(key: String, required: Boolean, default: String = ""): String {
            if (!j.has(key) || j.isNull(key)) {
                if (required) throw ManifestException(MISSING_FIELD, "chyba $key")
                return default
            }
            val v = j.get(key)
            // Numbers and booleans are not stringified.
            if (v !is String) throw ManifestException(BAD_FIELD, "$key musi byt text")
            return v
        }

        // Read first because minSupportedVersionCode is bounded by it.
        val versionCode = cislo("versionCode", true).also { if (it < 1) throw ManifestException(BAD_FIELD, "versionCode musi byt >= 1") }
        return UpdateManifest(
            versionCode = versionCode,
            versionName = text("versionName", true).trim().also {
                // Trimmed before checking, so whitespace-only counts as empty.
                if (it.isEmpty() || it.length > 40) throw ManifestException(BAD_FIELD, "versionName")
            },
            minSupportedVersionCode = cislo("minSupportedVersionCode", false).also {
                // When absent it defaults to 0, which always passes.
                if (it < 0 || it > versionCode) throw ManifestException(BAD_FIELD, "minSupportedVersionCode musi byt 0..versionCode")
            },
            apkUrl = text("apkUrl", true).trim().also { validateApkUrl(it, allowedHost) },
            sha256 = text("sha256", true).trim().also {
                // The pattern is checked on the trimmed value, and the stored hash is lowercased.
                if (!SHA256.matches(it)) throw ManifestException(BAD_SHA256, "sha256 musi mat 64 hex znakov")
            }.lowercase(),
            releaseNotes = text("releaseNotes", false).also {
                // When absent it defaults to "", and it is not trimmed.
                if (it.length > 4000) throw ManifestException(BAD_FIELD, "releaseNotes je prilis dlhe")
            },
            mandatory = if (!j.has("mandatory") || j.isNull("mandatory")) {
                false
            } else when (val v = j.get("mandatory")) {
                is Boolean -> v
                else -> throw ManifestException(BAD_FIELD, "mandatory musi byt true/false")
            },
            channel = if (!j.has("channel") || j.isNull("channel")) null else j.optString("channel").take(20),
            publishedAt = if (!j.has("publishedAt") || j.isNull("publishedAt")) null else j.optString("publishedAt").take(40),
        )
    }
}
