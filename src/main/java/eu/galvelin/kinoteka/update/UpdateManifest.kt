/*
 * Describes one published update: its version, oldest supported version, APK location and
 * checksum, notes, and mandatory flag.
 */
package eu.galvelin.kinoteka.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
    val mandatory: Boolean,
    val channel: String? = null,
    val publishedAt: String? = null,
)
