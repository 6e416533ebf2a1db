/*
 * Outcomes of checking a downloaded APK; ApkPolicy.check tests package, then version, then signer,
 * and returns one of these.
 */
package eu.galvelin.kinoteka.update

sealed class ApkCheck {
    data object Ok : ApkCheck()
    data object Unreadable : ApkCheck()
    data class WrongPackage(val found: String) : ApkCheck()
    data object WrongSigner : ApkCheck()
    /**
     * found is the APK's Long version code; expected is the requested Int version code.
     */
    data class WrongVersion(val found: Long, val expected: Int) : ApkCheck()
}
