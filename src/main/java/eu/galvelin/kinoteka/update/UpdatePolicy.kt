/*
 * Decides whether to offer an update and how often to check for one, from plain numbers and an
 * UpdateManifest; the current time is a parameter defaulting to the system clock.
 */
package eu.galvelin.kinoteka.update

/** Pure decision logic with no Android dependencies. */
object UpdatePolicy {
    const val SNOOZE_MS = 24L * 3_600_000L

    fun decide(
        currentVersionCode: Int,
        manifest: UpdateManifest,
        snoozedVersionCode: Int = 0,
        snoozedAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis()
    ): UpdateDecision {
        if (manifest.versionCode <= currentVersionCode) return UpdateDecision.None
        val belowFloor = currentVersionCode < manifest.minSupportedVersionCode
        // Running below minSupportedVersionCode forces the update even when mandatory is false.
        if (belowFloor || manifest.mandatory) return UpdateDecision.Mandatory(manifest)
        // Optional, non-mandatory: respect the next-launch snooze window.
        val snoozedActive = snoozedVersionCode == manifest.versionCode &&
            (nowMs - snoozedAtMs) in 0 until SNOOZE_MS
        // Example: with a snooze at 1,000 and now at 3,601,000, the difference of one hour is
        // inside the window, so the result is None; a negative difference re-offers the update.
        if (snoozedActive) return UpdateDecision.None
        return UpdateDecision.Optional(manifest)
    }

    /** Throttle: ≥6h after success, ≥15min after a failed attempt. */
    fun shouldCheck(lastCheckMs: Long, lastCheckFailed: Boolean, nowMs: Long = System.currentTimeMillis()): Boolean {
        val elapsed = nowMs - lastCheckMs
        // A clock set backwards makes elapsed negative, and that case always checks.
        if (elapsed < 0) return true
        return elapsed >= if (lastCheckFailed) 15L * 60_000L else 6L * 3_600_000L
    }
}
