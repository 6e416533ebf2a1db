/*
 * Feeds InstallResultReceiver one status broadcast after another on the Robolectric application
 * context and checks each route. The confirmation intent is started as a new task, and success
 * leaves no trace. A failure is saved in UpdateStore while no listener is set, and goes to the
 * listener instead once one is.
 */
package eu.galvelin.kinoteka.update

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallResultReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = UpdateStore(context)

    private fun prijmi(status: Int, extra: Intent.() -> Unit = {}) =
        InstallResultReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))

    /**
     * UpdateInstaller.listener is global state, so each test starts without one to reach the
     * stored-error path.
     */
    @Before
    fun bezPoslucha() {
        UpdateInstaller.listener = null
    }

    @Test
    fun vysledkyInstalacie() {
        val potvrdenie = Intent("android.content.pm.action.CONFIRM_INSTALL")
        prijmi(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, potvrdenie) }
        val spustena = shadowOf(context).nextStartedActivity
        assertEquals(potvrdenie.action, spustena.action)
        assertTrue(spustena.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        prijmi(PackageInstaller.STATUS_SUCCESS)
        // Success must neither start an activity nor store an error.
        assertNull(shadowOf(context).nextStartedActivity)
        assertNull(store.installError)

        prijmi(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE") }
        assertEquals("INSTALL_FAILED_INSUFFICIENT_STORAGE", store.installError)

        // The stored error is cleared first, so the listener case can show that nothing new was
        // stored.
        store.clearInstallError()
        var hlasene: Pair<Int, String?>? = null
        UpdateInstaller.listener = { status, sprava -> hlasene = status to sprava }
        prijmi(PackageInstaller.STATUS_FAILURE_ABORTED)
        // No EXTRA_STATUS_MESSAGE was put, so the listener receives null as the message.
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED to null, hlasene)
        assertNull(store.installError)
    }
}
