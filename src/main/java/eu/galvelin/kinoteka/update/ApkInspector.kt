package eu.galvelin.kinoteka.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Reads an APK's package, version and signer through the PackageManager. */
object ApkInspector {

    /** null when the file can't be read as an APK at all. */
    fun inspect(context: Context, apk: File): ApkInfo? {
        val pm = context.packageManager
        // GET_SIGNING_CERTIFICATES exists from API 28; older releases fill only the deprecated
        // signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Any exception while parsing the archive is treated like an unreadable file and yields
        // null.
        val pkg = try {
            pm.getPackageArchiveInfo(apk.absolutePath, flags)
        } catch (e: Exception) {
            null
        } ?: return null
        // A parsed archive without a package name also counts as unreadable.
        val name = pkg.packageName ?: return null
        return ApkInfo(name, versionCodeOf(pkg), signersOf(pkg))
    }

    /** Signers of the app that is installed right now. */
    fun ownSigners(context: Context): Set<String> {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // If the own package can't be looked up, the empty set makes every signer check fail.
        val pkg = try {
            pm.getPackageInfo(context.packageName, flags)
        } catch (e: Exception) {
            return emptySet()
        }
        return signersOf(pkg)
    }

    /**
     * From P on, longVersionCode also carries the major version bits.
     */
    private fun versionCodeOf(pkg: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode
        else @Suppress("DEPRECATION") pkg.versionCode.toLong()

    private fun signersOf(pkg: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pkg.signingInfo ?: return emptySet()
            // With a single signer the whole certificate history counts, so a rotated key
            // still matches its earlier certificates.
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") pkg.signatures
        } ?: return emptySet()
        // Identical certificates collapse in the set.
        return sigs.map { sha256Hex(it.toByteArray()) }.toSet()
    }

    /**
     * "%02x" gives two lowercase digits per byte, so 32 digest bytes make 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
