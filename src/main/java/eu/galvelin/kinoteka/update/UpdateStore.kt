/*
 * Persists update state in the private SharedPreferences file kinoteka_update: the cached manifest
 * and its ETag, the last check time and outcome, the snooze, and install hint and error values.
 * Each setter writes one key with apply, so writes are asynchronous and separate assignments are
 * not saved together.
 */
package eu.galvelin.kinoteka.update

import android.content.Context
import android.content.SharedPreferences

/** Persistence for manifest cache, throttle, snooze and install hint. */
class UpdateStore(context: Context) {
    private val p: SharedPreferences =
        context.getSharedPreferences("kinoteka_update", Context.MODE_PRIVATE)

    /**
     * Assigning null to etag or manifestJson makes the getter return null.
     */
    var etag: String?
        get() = p.getString("etag", null)
        set(v) { p.edit().putString("etag", v).apply() }
    var manifestJson: String?
        get() = p.getString("manifest", null)
        set(v) { p.edit().putString("manifest", v).apply() }
    var lastCheckMs: Long
        get() = p.getLong("lastCheck", 0L)
        set(v) { p.edit().putLong("lastCheck", v).apply() }
    var lastCheckFailed: Boolean
        get() = p.getBoolean("lastFailed", false)
        set(v) { p.edit().putBoolean("lastFailed", v).apply() }
    /**
     * The 0 default matches UpdatePolicy.decide's default and means no version is snoozed.
     */
    var snoozedVersionCode: Int
        get() = p.getInt("snoozeCode", 0)
        set(v) { p.edit().putInt("snoozeCode", v).apply() }
    var snoozedAtMs: Long
        get() = p.getLong("snoozeAt", 0L)
        set(v) { p.edit().putLong("snoozeAt", v).apply() }
    var installHintShown: Boolean
        get() = p.getBoolean("installHint", false)
        set(v) { p.edit().putBoolean("installHint", v).apply() }
    /** Last stored install error message. */
    val installError: String?
        get() = p.getString("installError", null)
    fun setInstallError(v: String) { p.edit().putString("installError", v).apply() }
    /**
     * Removes the key so that installError reads null again.
     */
    fun clearInstallError() { p.edit().remove("installError").apply() }
}
