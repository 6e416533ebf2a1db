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
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("downloads.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName("downloads.example"), 443)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
    }

    @After
    fun stop() = server.shutdown()

    private fun podpisane(podpis: Signature) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(podpis)) }

    /** Runs the main looper until [podmienka] holds, while the coordinator's thread works. */
    private fun cakaj(podmienka: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 10_000
        while (!podmienka()) {
            assertTrue(System.currentTimeMillis() < koniec)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun dialog(): List<String> {
        cakaj { ShadowDialog.getLatestDialog()?.isShowing == true }
        return Stranka.texty(ShadowDialog.getLatestDialog())
    }

    @Test
    fun kontrolaPonukaStiahnutieInstalaciaChyba() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        server.enqueue(MockResponse().setHeader("ETag", "\"v6\"").setBody(
            """{"versionCode":6,"versionName":"1.3.0","apkUrl":"https://downloads.example/kinoteka/android/kinoteka-6.apk",
            "sha256":"${ApkInspector.sha256Hex(apk)}","releaseNotes":"Rýchlejšie titulky."}""",
        ))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        val pm = shadowOf(context.packageManager)
        val podpis = podpisane(Signature(byteArrayOf(1, 2, 3)))
        pm.installPackage(context.packageManager.getPackageInfo(context.packageName, 0).apply { signingInfo = podpis })
        val cielovy = File(context.cacheDir, "updates/kinoteka-6.apk")
        pm.setPackageArchiveInfo(cielovy.path, PackageInfo().apply { packageName = context.packageName; longVersionCode = 6; signingInfo = podpis })
        pm.setCanRequestPackageInstalls(true)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("Nová verzia 1.3.0", "Rýchlejšie titulky.", "Neskôr", "Aktualizovať"), dialog())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val installer = context.packageManager.packageInstaller
        var zapisana = -1
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { zapisana = sessionId }
        }, Handler(Looper.getMainLooper()))
        cakaj { zapisana >= 0 }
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
        assertEquals(listOf("Aktualizácia", "INSTALL_FAILED_UPDATE_INCOMPATIBLE", "Zrušiť", "Skúsiť znova"), dialog())
    }

    @Test
    fun ulozenaChybaInstalacieSaUkazeRazPriDalsomStarte() {
        UpdateStore(context).setInstallError("INSTALL_FAILED_INSUFFICIENT_STORAGE")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("Aktualizácia", "INSTALL_FAILED_INSUFFICIENT_STORAGE", "OK"), dialog())
        ShadowDialog.getLatestDialog().dismiss()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }
}
