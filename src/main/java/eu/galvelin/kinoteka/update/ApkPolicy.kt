package eu.galvelin.kinoteka.update

/**
 * The part of the check that needs no Android.
 *
 * The signer is the essential one: the file is accepted only if one of its signers is also a
 * signer of the app that is installed now. Empty signer sets on either side never pass.
 */
object ApkPolicy {
    fun check(info: ApkInfo?, expectedPackage: String, expectedVersionCode: Int, ownSigners: Set<String>): ApkCheck {
        // Checks run in this order, so only the first mismatch is reported.
        if (info == null) return ApkCheck.Unreadable
        if (info.packageName != expectedPackage) return ApkCheck.WrongPackage(info.packageName)
        // Only an exact match passes; older and newer files fail alike.
        if (info.versionCode != expectedVersionCode.toLong()) {
            return ApkCheck.WrongVersion(info.versionCode, expectedVersionCode)
        }
        if (info.signerSha256.isNotEmpty() && ownSigners.isNotEmpty() && info.signerSha256.any { it in ownSigners }) {
            return ApkCheck.Ok
        }
        return ApkCheck.WrongSigner
    }
}
