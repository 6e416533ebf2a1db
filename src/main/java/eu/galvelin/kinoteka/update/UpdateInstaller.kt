/*
 * Installs a downloaded APK over this app through PackageInstaller. canInstallFromThisApp and
 * unknownSourcesSettingsIntent let callers check for and request the install permission first.
 * install then clears this app's old sessions, streams the file into a new session and commits it.
 * The outcome arrives later as a broadcast to InstallResultReceiver, not as a return value.
 */
package eu.galvelin.kinoteka.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

object UpdateInstaller {
    const val ACTION_RESULT = "eu.galvelin.kinoteka.INSTALL_RESULT"

    /** Receives install status codes and messages. */
    @Volatile var listener: ((status: Int, message: String?) -> Unit)? = null

    /**
     * Before Android 8.0 there is no per-app install permission to check, so the answer is true.
     */
    fun canInstallFromThisApp(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Streams the APK into a PackageInstaller session and commits it; the result is
     *  delivered to InstallResultReceiver. */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Restricts the session to updating this app's own package.
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks to install without a confirmation prompt, though
            // the system may still show one.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // Abandon stale sessions.
        installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }

        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("kinoteka.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val intent = Intent(context, InstallResultReceiver::class.java)
                .setAction(ACTION_RESULT)
            // Using sessionId as the request code keeps one PendingIntent per session, and
            // FLAG_MUTABLE lets the installer add its status extras to the intent.
            val pending = PendingIntent.getBroadcast(
                context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pending.intentSender)
        }
    }
}
