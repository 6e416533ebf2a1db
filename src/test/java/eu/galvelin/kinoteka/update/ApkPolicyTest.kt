/*
 * Checks the order in which ApkPolicy.check reports problems: unreadable first, then package name,
 * version code and signers. Ok comes only when all of them pass.
 */
package eu.galvelin.kinoteka.update

import org.junit.Assert.assertEquals
import org.junit.Test

class ApkPolicyTest {
    private val nas = setOf("aa")

    private fun over(info: ApkInfo?, vlastne: Set<String> = nas) = ApkPolicy.check(info, "eu.galvelin.kinoteka", 6, vlastne)

    @Test
    fun poradieKontrol() {
        assertEquals(ApkCheck.Unreadable, over(null))
        assertEquals(ApkCheck.WrongPackage("iny.balik"), over(ApkInfo("iny.balik", 5, setOf("bb"))))
        assertEquals(ApkCheck.WrongVersion(5, 6), over(ApkInfo("eu.galvelin.kinoteka", 5, setOf("bb"))))
        assertEquals(ApkCheck.WrongSigner, over(ApkInfo("eu.galvelin.kinoteka", 6, setOf("bb"))))
        // Two empty signer sets do not count as a match.
        assertEquals(ApkCheck.WrongSigner, over(ApkInfo("eu.galvelin.kinoteka", 6, emptySet()), emptySet()))
        // One shared signer is enough, even among other signers.
        assertEquals(ApkCheck.Ok, over(ApkInfo("eu.galvelin.kinoteka", 6, setOf("bb", "aa"))))
    }
}
