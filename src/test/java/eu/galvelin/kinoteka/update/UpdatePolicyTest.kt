/*
 * Pins UpdatePolicy to one manifest for version code 6 and a fixed clock: it checks the offer
 * decisions, snoozes and check timing.
 */
package eu.galvelin.kinoteka.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val m6 = UpdateManifest(6, "1.3.0", 0, "https://downloads.example/k.apk", "0".repeat(64), "", false)
    private val now = 1_000_000_000L

    @Test
    fun rozhodnutie() {
        assertEquals(UpdateDecision.None, UpdatePolicy.decide(6, m6))
        assertEquals(UpdateDecision.Optional(m6), UpdatePolicy.decide(5, m6))
        assertEquals(UpdateDecision.Mandatory(m6.copy(mandatory = true)), UpdatePolicy.decide(5, m6.copy(mandatory = true)))
        val podlaha = m6.copy(minSupportedVersionCode = 6)
        // Version 5 is below the floor of 6, so the result is Mandatory even while a snooze for 6
        // is still in force.
        assertEquals(UpdateDecision.Mandatory(podlaha), UpdatePolicy.decide(5, podlaha, 6, now, now))
    }

    @Test
    fun odlozenieNa24Hodin() {
        // A snooze on the offered code 6 hides the offer until exactly SNOOZE_MS has passed. A
        // snooze on another code does not hide it, and neither does a clock that reads earlier
        // than the snooze.
        assertEquals(UpdateDecision.None, UpdatePolicy.decide(5, m6, 6, now, now + UpdatePolicy.SNOOZE_MS - 1))
        assertEquals(UpdateDecision.Optional(m6), UpdatePolicy.decide(5, m6, 6, now, now + UpdatePolicy.SNOOZE_MS))
        assertEquals(UpdateDecision.Optional(m6), UpdatePolicy.decide(5, m6, 7, now, now))
        assertEquals(UpdateDecision.Optional(m6), UpdatePolicy.decide(5, m6, 6, now, now - 1))
    }

    @Test
    fun kedyKontrolovat() {
        val hodina = 3_600_000L
        // A check is due 21,600,000 ms after the last one, or 900,000 ms with the second argument
        // true. It is due at once if the clock went back.
        assertFalse(UpdatePolicy.shouldCheck(now, false, now + 6 * hodina - 1))
        assertTrue(UpdatePolicy.shouldCheck(now, false, now + 6 * hodina))
        assertFalse(UpdatePolicy.shouldCheck(now, true, now + hodina / 4 - 1))
        assertTrue(UpdatePolicy.shouldCheck(now, true, now + hodina / 4))
        assertTrue(UpdatePolicy.shouldCheck(now, false, now - 1))
    }
}
