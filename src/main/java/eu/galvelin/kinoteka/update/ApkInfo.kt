package eu.galvelin.kinoteka.update

/**
 * A tiny view of a downloaded file - just the properties that the policy weighs against the
 * expected package, version and signers.
 */
data class ApkInfo(
    val packageName: String,
    val versionCode: Long,
    /** SHA-256 of each signing certificate, lowercase hex. */
    val signerSha256: Set<String>,
)
