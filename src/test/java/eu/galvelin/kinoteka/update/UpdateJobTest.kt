/*
 * Runs the whole update flow inside MainActivity against an HTTPS MockWebServer for the download
 * host on port 443, with a certificate the test trusts. Each test queues the server's answers and
 * starts the activity. It then waits on the coordinator's background thread with cakaj while
 * running the main looper, and reads dialogs through Stranka.texty. The scenarios cover these
 * cases: offer, download and install ending in a system error, and a recheck with ETag and 304.
 * They also cover postponed and mandatory updates, the missing install permission, a rejected
 * archive, a result arriving after the activity is gone, and a stored install error.
 */
package eu.galvelin.kinoteka.update

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import eu.galvelin.kinoteka.MainActivity
import eu.galvelin.kinoteka.Stranka
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

/** downloads.example is this machine (src/test/hosts); the server there speaks HTTPS on 443. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun server() {
        // The certificate names the download host, so hostname verification passes.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("downloads.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Binding to the resolved download host on 443 lets the app's https URLs reach the mock
        // server unchanged.
        server.start(InetAddress.getByName("downloads.example"), 443)
        // Replaces the process-wide default HttpsURLConnection socket factory with one that trusts
        // the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
    }

    @After
    fun stop() = server.shutdown()

    /**
     * A SigningInfo whose signer list is set through its Robolectric shadow.
     */
    private fun podpisane(podpis: Signature) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(podpis)) }

    /** Waits until [podmienka] holds while the coordinator's thread works, running the main looper unless [behLooper] is false. */
    private fun cakaj(behLooper: Boolean = true, podmienka: () -> Boolean) {
        // The test fails if the condition does not hold within ten seconds.
        val koniec = System.currentTimeMillis() + 10_000
        while (!podmienka()) {
            assertTrue(System.currentTimeMillis() < koniec)
            // Each round drains the main looper so results posted by the background thread run,
            // then sleeps 20 ms so that thread can make progress.
            if (behLooper) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun dialog(): List<String> {
        // Waits until the latest dialog is showing, then returns its visible texts.
        cakaj { ShadowDialog.getLatestDialog()?.isShowing == true }
        return Stranka.texty(ShadowDialog.getLatestDialog())
    }

    /**
     * Its SHA-256 goes into the manifest, so the download must deliver exactly these bytes.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * The target path in the cache directory where the tests expect the downloaded archive.
     */
    private val cielovy by lazy { File(context.cacheDir, "updates/kinoteka-6.apk") }

    /**
     * The ETag lets a later check send If-None-Match; navyse appends extra JSON fields such as
     * mandatory.
     */
    private fun manifest(navyse: String = "") = MockResponse().setHeader("ETag", "\"v6\"").setBody(
        """{"versionCode":6,"versionName":"1.3.0","apkUrl":"https://downloads.example/kinoteka/android/kinoteka-6.apk",
        "sha256":"${ApkInspector.sha256Hex(apk)}","releaseNotes":"Rýchlejšie titulky."$navyse}""",
    )

    /** The device's part: the installed app's signer, the downloaded archive's info, the install permission. */
    private fun zariadenie(verziaBalika: Long = 6) {
        val pm = shadowOf(context.packageManager)
        val podpis = podpisane(Signature(byteArrayOf(1, 2, 3)))
        // The installed app and the archive at the target path get the same signer and package, so
        // only verziaBalika can differ from what the manifest announces.
        pm.installPackage(context.packageManager.getPackageInfo(context.packageName, 0).apply { signingInfo = podpis })
        pm.setPackageArchiveInfo(cielovy.path, PackageInfo().apply { packageName = context.packageName; longVersionCode = verziaBalika; signingInfo = podpis })
        // With install permission granted, the flow goes straight on to the installer.
        pm.setCanRequestPackageInstalls(true)
    }

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog.
     */
    private fun klikni(tlacidlo: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(tlacidlo).performClick()

    @Test
    fun kontrolaPonukaStiahnutieInstalaciaChyba() {
        server.enqueue(manifest())
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        zariadenie()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The offer shows the version and the release notes, with a Neskôr button and an
        // Aktualizovať button.
        assertEquals(listOf("Nová verzia 1.3.0", "Rýchlejšie titulky.", "Neskôr", "Aktualizovať"), dialog())
        klikni(AlertDialog.BUTTON_POSITIVE)

        val installer = context.packageManager.packageInstaller
        var zapisana = -1
        // onFinished gives the committed session's id, which is needed to find that session's
        // result PendingIntent below.
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { zapisana = sessionId }
        }, Handler(Looper.getMainLooper()))
        cakaj { zapisana >= 0 }
        // The manifest is fetched first and the archive second, each from its own path.
        assertEquals("/kinoteka/android/latest.json", server.takeRequest().path)
        assertEquals("/kinoteka/android/kinoteka-6.apk", server.takeRequest().path)
        assertArrayEquals(apk, cielovy.readBytes())
        assertEquals("\"v6\"", UpdateStore(context).etag)

        assertEquals("Inštalujem… potvrď aktualizáciu v okne systému.", dialog()[1])
        // The system's answer to the committed session.
        PendingIntent.getBroadcast(
            context, zapisana, Intent(context, InstallResultReceiver::class.java).setAction(UpdateInstaller.ACTION_RESULT),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
        shadowOf(Looper.getMainLooper()).idle()
        // The failure ends in a dialog whose buttons are Zrušiť and Skúsiť znova.
        assertEquals(listOf("Aktualizácia", "INSTALL_FAILED_UPDATE_INCOMPATIBLE", "Zrušiť", "Skúsiť znova"), dialog())
    }

    @Test
    fun ulozenyManifestPonukneHnedA304HoPouzije() {
        val store = UpdateStore(context)
        server.enqueue(manifest())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // On the first start the fetched manifest is offered, then the dialog is dismissed.
        dialog()
        ShadowDialog.getLatestDialog().dismiss()

        // Resetting lastCheckMs makes the next start check the server again.
        store.lastCheckMs = 0
        server.enqueue(MockResponse().setResponseCode(304))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The stored manifest is offered at once, before the server's answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This skips the first start's request; the second request carries the saved ETag.
        server.takeRequest()
        assertEquals("\"v6\"", server.takeRequest().getHeader("If-None-Match"))
        cakaj { store.lastCheckMs > 0 }
        // A 304 counts as a successful check.
        assertFalse(store.lastCheckFailed)

        store.lastCheckMs = 0
        // A server error makes the check count as failed.
        server.enqueue(MockResponse().setResponseCode(500))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        cakaj { store.lastCheckFailed }
    }

    @Test
    fun neskorOdloziVerziuPovinnaSaNedaOdmietnut() {
        server.enqueue(manifest())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        dialog()
        // Neskôr postpones this version, so the next start shows no new dialog.
        klikni(AlertDialog.BUTTON_NEGATIVE)
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        UpdateStore(context).lastCheckMs = 0
        // The same version marked mandatory is offered again despite the postponement.
        server.enqueue(manifest(""","mandatory":true"""))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        cakaj { ShadowDialog.getShownDialogs().size == 2 }
        // Only the first and last texts are compared. The dialog keeps the update button and
        // cannot be cancelled.
        assertEquals(listOf("Povinná aktualizácia 1.3.0", "Aktualizovať"), dialog().let { listOf(it.first(), it.last()) })
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }

    @Test
    fun bezPovoleniaRadaRazPotomNastavenia() {
        server.enqueue(manifest())
        // Without install permission, Aktualizovať first shows an explanation and then opens the
        // unknown-sources settings.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val aktivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog()
        val ponuka = ShadowDialog.getLatestDialog() as AlertDialog
        ponuka.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Povolenie inštalácie", dialog().first())
        klikni(AlertDialog.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(aktivita).nextStartedActivity.action)
        // A second tap goes straight to the settings, so only two dialogs are shown in total.
        ponuka.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(aktivita).nextStartedActivity.action)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun odmietnutyBalikSaZmazeSDovodom() {
        server.enqueue(manifest())
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // The archive reports version 7 while the manifest says 6, so it is rejected and deleted.
        zariadenie(verziaBalika = 7)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        dialog()
        klikni(AlertDialog.BUTTON_POSITIVE)
        cakaj { dialog().first() == "Aktualizácia" }
        assertEquals("Stiahnutý balík má inú verziu (7) než ohlasuje server (6). Neinštaluje sa.", dialog()[1])
        assertFalse(cielovy.exists())
    }

    @Test
    fun vysledokStiahnutiaPoZaniknutiAktivitySaZahodi() {
        server.enqueue(manifest())
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        zariadenie()
        val ovladac = Robolectric.buildActivity(MainActivity::class.java).setup()
        dialog()
        klikni(AlertDialog.BUTTON_POSITIVE)
        // The download ends and posts its result; the activity goes away (e.g. rotation) before the result runs.
        cakaj(behLooper = false) { cielovy.exists() }
        // Gives the background thread time to post its result.
        Thread.sleep(200)
        // The activity is destroyed before the queued result runs, and that result must then be
        // dropped: only the offer dialog was ever shown.
        ovladac.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun ulozenaChybaInstalacieSaUkazeRazPriDalsomStarte() {
        // The state InstallResultReceiver leaves when a failure arrives with no listener set.
        UpdateStore(context).setInstallError("INSTALL_FAILED_INSUFFICIENT_STORAGE")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("Aktualizácia", "INSTALL_FAILED_INSUFFICIENT_STORAGE", "OK"), dialog())
        ShadowDialog.getLatestDialog().dismiss()
        // The stored error is shown once; the second start shows no dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }
}
