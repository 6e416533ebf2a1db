/*
 * Receives the status broadcast of a PackageInstaller session and routes it. A pending user action
 * starts the system's confirmation screen, and success does nothing. Any other status goes to
 * UpdateInstaller.listener when one is set; otherwise it is saved in UpdateStore.
 */
package eu.galvelin.kinoteka.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Výsledok inštalačnej relácie z [UpdateInstaller]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A result without a status reports no failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            // A pending-action result with no EXTRA_INTENT is dropped without any report.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirmation screen; started from a receiver, so as a new task.
                @Suppress("DEPRECATION")
                val potvrdenie = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(potvrdenie.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // The test expects success to start no activity and to store no error.
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                val sprava = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Without a listening coordinator the error waits for the next start.
                val listener = UpdateInstaller.listener
                // The listener receives the message as is, null included. Only the stored error
                // gets a fixed fallback text.
                if (listener != null) listener(status, sprava)
                else UpdateStore(context).setInstallError(sprava ?: "Inštalácia zlyhala.")
            }
        }
    }
}
