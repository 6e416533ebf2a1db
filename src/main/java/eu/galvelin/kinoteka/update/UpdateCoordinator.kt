/*
 * Runs the app's self-update flow on one Activity. On start it shows any stored install error;
 * otherwise it re-evaluates the cached manifest and fetches a fresh one when a check is due.
 * Decisions become offer dialogs, and the positive button starts a download on a single background
 * thread. Results are posted back to the main thread, where the APK is checked against this app
 * and handed to UpdateInstaller. The busy and cancel flags are shared across threads, while
 * dialog, the offer-state fields and the two view fields are main-thread state that each new
 * dialog replaces; onStart registers the install listener and onDestroy clears it.
 */
package eu.galvelin.kinoteka.update

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import eu.galvelin.kinoteka.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Glues the update stack ([ManifestParser] -> [UpdatePolicy] ->
 * [UpdateDownloader] -> [ApkPolicy] -> [UpdateInstaller]) to an Activity's
 * UI using plain AlertDialog.
 */
class UpdateCoordinator(private val activity: AppCompatActivity) {
    private val store = UpdateStore(activity)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Having one thread means cleanup, manifest fetches, downloads and install launches run
     * strictly in submission order, so a download queued behind a slow fetch waits for it.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Uses the same host string that is passed to ManifestParser.parse in cachedManifest and
     * fetchManifest.
     */
    private val downloader = UpdateDownloader(allowedHost = "downloads.example")

    /**
     * Handed to the downloader. It is reset to false before each download and set to true only in
     * onDestroy.
     */
    private val cancel = AtomicBoolean(false)
    /**
     * Keeps at most one manifest fetch in flight; checkNow sets it and the fetch task clears it.
     */
    private val busy = AtomicBoolean(false)
    private var dialog: AlertDialog? = null

    /**
     * Recorded in startUpdate so the installer listener can rebuild the offer as a retry action.
     */
    private var lastManifest: UpdateManifest? = null
    private var lastMandatory = false

    /**
     * Point at the views of the most recently built dialog. Progress callbacks therefore write
     * into whichever dialog buildDialog created last.
     */
    private var progressView: ProgressBar? = null
    private var messageView: TextView? = null

    fun onStart(forceCheck: Boolean = false) {
        // Re-registered on every start. The status argument is ignored, and a retry is offered
        // only after startUpdate has recorded a manifest.
        UpdateInstaller.listener = { status, detail ->
            val m = lastManifest
            val retry = m?.let { { showOffer(it, lastMandatory) } }
            showError(detail ?: "Inštalácia zlyhala.", retry, isMandatory = lastMandatory)
        }

        // Queued before any fetch, so on the single thread it finishes before checkNow's fetch
        // starts.
        cleanOldDownloads()

        when (val finishedError = store.installError) {
            null -> Unit
            else -> {
                // One shot: consumed here so it is shown once, not re-shown
                // on every later launch.
                store.clearInstallError()
                showError(finishedError, retry = null, isMandatory = false)
                // Skipping the cached offer and the network check keeps showOffer from immediately
                // replacing the error dialog.
                return
            }
        }

        // An unparseable or absent cache yields null, so no offer appears until a fresh fetch
        // succeeds.
        val cached = cachedManifest()
        if (cached != null) {
            present(
                UpdatePolicy.decide(
                    BuildConfig.VERSION_CODE,
                    cached,
                    store.snoozedVersionCode,
                    store.snoozedAtMs,
                )
            )
        }

        // forceCheck bypasses the interval that UpdatePolicy.shouldCheck applies to the last check
        // time and failure flag.
        val due = forceCheck || UpdatePolicy.shouldCheck(
            store.lastCheckMs,
            store.lastCheckFailed,
        )
        if (due) checkNow()
    }

    fun onResume() {
        // A visible dialog or an in-flight fetch suppresses the check on resume.
        if (dialog?.isShowing == true) return
        if (busy.get()) return
        if (UpdatePolicy.shouldCheck(store.lastCheckMs, store.lastCheckFailed)) {
            checkNow()
        }
    }

    fun onDestroy() {
        UpdateInstaller.listener = null
        // Lets a running download stop. shutdown still runs tasks that are already queued but
        // rejects new ones.
        cancel.set(true)
        dialog?.dismiss()
        dialog = null
        io.shutdown()
    }

    private fun cachedManifest(): UpdateManifest? {
        val json = store.manifestJson ?: return null
        return try {
            ManifestParser.parse(json, allowedHost = "downloads.example")
        } catch (e: ManifestException) {
            null
        }
    }

    private fun checkNow() {
        // The compare-and-set lets only one caller start a fetch; a second caller returns at once.
        if (!busy.compareAndSet(false, true)) return
        io.execute {
            try {
                val fresh = fetchManifest()
                // present touches dialogs, so it runs on the main thread. A null result (failure,
                // or a 304 without a usable cache) changes nothing on screen.
                main.post {
                    if (fresh != null) {
                        present(
                            UpdatePolicy.decide(
                                BuildConfig.VERSION_CODE,
                                fresh,
                                store.snoozedVersionCode,
                                store.snoozedAtMs,
                            )
                        )
                    }
                }
            } finally {
                // Cleared on the background thread, possibly before the posted present has run.
                busy.set(false)
            }
        }
    }

    private fun fetchManifest(): UpdateManifest? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://downloads.example/kinoteka/android/latest.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                // A 3xx response is not followed and lands in the failure branch below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                // Sending the stored ETag lets the server answer 304 instead of resending the same
                // manifest.
                store.etag?.let { setRequestProperty("If-None-Match", it) }
            }
            val code = conn.responseCode
            // Any HTTP response counts as a check for the interval, whether it succeeded or not.
            store.lastCheckMs = System.currentTimeMillis()
            if (code == 304) {
                store.lastCheckFailed = false
                // A 304 reuses the stored JSON. If that no longer parses, the result is null.
                cachedManifest()
            } else if (code == 200) {
                // Reading up to MAX_BYTES + 1 bytes means a body longer than the limit reaches the
                // parser still longer than the limit, instead of being cut to exactly MAX_BYTES.
                val body = conn.inputStream.use { it.readNBytesCapped(ManifestParser.MAX_BYTES + 1) }
                // Parsing happens before anything is stored. A body that throws therefore never
                // overwrites the cached JSON or the ETag.
                val parsed = ManifestParser.parse(body, allowedHost = "downloads.example")
                store.manifestJson = body
                store.etag = conn.getHeaderField("ETag")
                store.lastCheckFailed = false
                parsed
            } else {
                store.lastCheckFailed = true
                null
            }
        } catch (e: Exception) {
            store.lastCheckMs = System.currentTimeMillis()
            store.lastCheckFailed = true
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reads until end of stream or until max bytes are buffered; with max 10, a single read asks
     * for min(4096, 10) = 10 bytes. Decoding once at the end keeps multi-byte UTF-8 characters
     * that are split across chunks intact.
     */
    private fun InputStream.readNBytesCapped(max: Int): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (buffer.size() < max) {
            val read = read(chunk, 0, minOf(chunk.size, max - buffer.size()))
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    private fun present(decision: UpdateDecision) {
        // Dialogs cannot be shown on an Activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        when (decision) {
            is UpdateDecision.None -> {
                // Only an offer dialog is dismissed. Error and download dialogs have stateOffer
                // false and stay up.
                if (dialog?.isShowing == true && stateOffer) dialog?.dismiss()
            }
            is UpdateDecision.Optional -> {
                // An offer is shown when nothing is visible, or when the visible offer is for a
                // manifest that is not equal to this one. An error or download dialog is left
                // alone.
                if (dialog?.isShowing != true || (stateOffer && offered != decision.manifest)) {
                    showOffer(decision.manifest, mandatory = false)
                }
            }
            is UpdateDecision.Mandatory -> {
                // This also replaces any visible dialog when the last offer shown was optional, so
                // a mandatory decision takes over from an optional offer.
                if (dialog?.isShowing != true || !mandatoryShown ||
                    (stateOffer && offered != decision.manifest)
                ) {
                    showOffer(decision.manifest, mandatory = true)
                }
            }
        }
    }

    /**
     * offered and mandatoryShown describe the last showOffer call. stateOffer is true only while
     * the current dialog is an untouched offer.
     */
    private var offered: UpdateManifest? = null
    private var stateOffer = false
    private var mandatoryShown = false

    private fun buildDialog(title: String, mandatory: Boolean): AlertDialog {
        // Converts 20 dp to pixels; at density 2.0 that gives 40 px at the sides and 20 px at the
        // top.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val message = TextView(activity).apply { textSize = 15f }
        val progress = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            visibility = android.view.View.GONE
            max = 100
        }
        container.addView(message)
        container.addView(progress)
        messageView = message
        progressView = progress

        // A mandatory dialog cannot be dismissed with back or an outside tap.
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setCancelable(!mandatory)
            .create()
    }

    private fun showOffer(m: UpdateManifest, mandatory: Boolean) {
        // The old dialog is dismissed before buildDialog repoints messageView and progressView at
        // the new views.
        dialog?.dismiss()
        stateOffer = true
        offered = m
        mandatoryShown = mandatory

        val d = buildDialog(
            title = if (mandatory) "Povinná aktualizácia ${m.versionName}"
            else "Nová verzia ${m.versionName}",
            mandatory = mandatory,
        )
        val notes = m.releaseNotes.ifBlank { "Dostupná je nová verzia aplikácie Kinotéka." }
        val prefix = if (mandatory) {
            "Táto verzia aplikácie už nie je podporovaná. Aktualizuj ju, aby si mohol pokračovať.\n\n"
        } else ""
        messageView?.text = prefix + notes

        d.setButton(AlertDialog.BUTTON_POSITIVE, "Aktualizovať") { _, _ -> }
        if (!mandatory) {
            // The snoozed version code and time feed UpdatePolicy.decide on later checks. This
            // button keeps the default auto-dismiss.
            d.setButton(AlertDialog.BUTTON_NEGATIVE, "Neskôr") { _, _ ->
                store.snoozedVersionCode = m.versionCode
                store.snoozedAtMs = System.currentTimeMillis()
            }
        }
        d.show()
        // Override the positive button's click after show() so it does not
        // auto-dismiss the dialog — the dialog needs to stay up to show
        // download progress.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            startUpdate(m, mandatory)
        }
        // Stored only after show, so present and onResume see the new dialog as the current one.
        dialog = d
    }

    private fun showError(text: String, retry: (() -> Unit)?, isMandatory: Boolean = false) {
        dialog?.dismiss()
        // stateOffer is false, so None and Optional decisions in present leave this dialog up.
        stateOffer = false
        val d = buildDialog("Aktualizácia", mandatory = isMandatory)
        messageView?.text = text
        d.setButton(AlertDialog.BUTTON_POSITIVE, if (retry != null) "Skúsiť znova" else "OK") { _, _ -> }
        if (!isMandatory && retry != null) {
            d.setButton(AlertDialog.BUTTON_NEGATIVE, "Zrušiť") { _, _ -> }
        }
        d.show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Retry rebuilds an offer; without a retry action the button just closes the dialog.
            // The negative button dismisses through the default handling.
            if (retry != null) retry() else d.dismiss()
        }
        dialog = d
    }

    private fun startUpdate(m: UpdateManifest, mandatory: Boolean) {
        lastManifest = m
        lastMandatory = mandatory

        // Without install permission, the first attempt explains the permission and later attempts
        // open settings directly. The offer dialog stays up so the user can tap again after
        // returning.
        if (!UpdateInstaller.canInstallFromThisApp(activity)) {
            if (!store.installHintShown) {
                store.installHintShown = true
                AlertDialog.Builder(activity)
                    .setTitle("Povolenie inštalácie")
                    .setMessage(
                        "Aby sa mohla aplikácia aktualizovať sama, Android potrebuje povolenie " +
                        "„Inštalovať neznáme aplikácie“ pre Kinotéku. V nastaveniach ho zapni " +
                        "a vráť sa späť — aktualizáciu potom potvrdíš v okne systému."
                    )
                    .setPositiveButton("Otvoriť nastavenia") { _, _ ->
                        activity.startActivity(UpdateInstaller.unknownSourcesSettingsIntent(activity))
                    }
                    .setNegativeButton("Zrušiť", null)
                    .show()
            } else {
                activity.startActivity(UpdateInstaller.unknownSourcesSettingsIntent(activity))
            }
            return
        }

        // A download starts only from a dialog that is currently stored.
        val d = dialog ?: return
        // While downloading, the dialog no longer counts as an offer, so present will not dismiss
        // or replace it with None or Optional.
        stateOffer = false
        // Disabling the buttons prevents a second download. A mandatory dialog has no negative
        // button, hence the null-safe call.
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        d.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        messageView?.text = "Sťahujem aktualizáciu…"
        progressView?.visibility = android.view.View.VISIBLE
        progressView?.isIndeterminate = true
        // Reset so a cancel from an earlier run does not stop this download.
        cancel.set(false)

        io.execute {
            val dir = File(activity.cacheDir, "updates")
            // cleanOldDownloads spares "kinoteka-<versionCode>.apk.part" for the cached manifest's
            // version.
            val dest = File(dir, "kinoteka-${m.versionCode}.apk")
            val result = try {
                downloader.download(
                    url = m.apkUrl,
                    target = dest,
                    expectedSha256 = m.sha256,
                    onProgress = { received, total ->
                        main.post {
                            val p = progressView
                            if (p != null && total > 0) {
                                p.isIndeterminate = false
                                // Multiplied before dividing: 3_500_000 of 7_000_000 gives 50.
                                // When total is not positive, the bar stays indeterminate.
                                p.progress = (received * 100 / total).toInt()
                            }
                            messageView?.text =
                                if (total > 0) "Sťahujem aktualizáciu… ${received * 100 / total} %"
                                else "Sťahujem aktualizáciu…"
                        }
                    },
                    cancel = cancel,
                )
            } catch (t: Exception) {
                // Any thrown exception is reported as an interruption, using its message or else
                // its class name.
                DownloadResult.Interrupted(t.message ?: t.javaClass.simpleName, 0)
            }
            main.post {
                // A result that arrives after the activity is gone is dropped: its dialogs need the
                // activity and the install needs the executor that onDestroy shut down.
                if (activity.isFinishing || activity.isDestroyed) return@post
                when (result) {
                    is DownloadResult.Ok -> verifyAndInstall(m, result.file, mandatory)
                    is DownloadResult.HttpError -> showError(
                        "Aktualizácia nie je na serveri dostupná (HTTP ${result.code}). Skús to neskôr.",
                        retry = { showOffer(m, mandatory) },
                        isMandatory = mandatory,
                    )
                    is DownloadResult.WrongSha -> showError(
                        "Stiahnutý súbor je poškodený (nesedí kontrolný súčet), preto sa neinštaluje. Skús to znova.",
                        retry = { showOffer(m, mandatory) },
                        isMandatory = mandatory,
                    )
                    is DownloadResult.Interrupted -> showError(
                        "Sťahovanie sa prerušilo (${result.cause}). Skús to znova — pokračuje sa tam, kde skončilo.",
                        retry = { showOffer(m, mandatory) },
                        isMandatory = mandatory,
                    )
                    is DownloadResult.RedirectRefused -> showError(
                        "Server presmeroval sťahovanie na nepovolenú adresu, preto sa neinštaluje.",
                        retry = { showOffer(m, mandatory) },
                        isMandatory = mandatory,
                    )
                    // A cancelled download returns to the same offer rather than showing an error.
                    DownloadResult.Cancelled -> showOffer(m, mandatory)
                }
            }
        }
    }

    private fun verifyAndInstall(m: UpdateManifest, apk: File, mandatory: Boolean) {
        // The APK's package name, version code and signers are compared against this app and the
        // manifest's version code.
        when (val apkCheck = ApkPolicy.check(
            ApkInspector.inspect(activity, apk),
            activity.packageName,
            m.versionCode,
            ApkInspector.ownSigners(activity),
        )) {
            ApkCheck.Ok -> Unit
            else -> {
                // A rejected file is deleted so it is neither installed nor resumed later.
                apk.delete()
                val reason = when (apkCheck) {
                    is ApkCheck.WrongPackage -> "Stiahnutý balík patrí inej aplikácii (${apkCheck.found})."
                    is ApkCheck.WrongVersion -> "Stiahnutý balík má inú verziu (${apkCheck.found}) než ohlasuje server (${apkCheck.expected})."
                    ApkCheck.WrongSigner -> "Stiahnutý balík je podpísaný iným kľúčom než táto aplikácia."
                    else -> "Stiahnutý balík sa nepodarilo prečítať."
                }
                showError(
                    "$reason Neinštaluje sa.",
                    retry = { showOffer(m, mandatory) },
                    isMandatory = mandatory,
                )
                return
            }
        }
        messageView?.text = "Inštalujem… potvrď aktualizáciu v okne systému."
        progressView?.isIndeterminate = true
        // Only launching the install is handled here. Later outcomes arrive through the listener
        // that onStart sets.
        io.execute {
            try {
                UpdateInstaller.install(activity, apk)
            } catch (t: Exception) {
                main.post {
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    showError(
                        "Inštaláciu sa nepodarilo spustiť: ${t.message}",
                        retry = { showOffer(m, mandatory) },
                        isMandatory = mandatory,
                    )
                }
            }
        }
    }

    private fun cleanOldDownloads() {
        // Drop update files older than three days, except the partial download of the cached
        // manifest's version, which can still be resumed.
        io.execute {
            val dir = File(activity.cacheDir, "updates")
            // The cached manifest is read on the background thread to find the one partial file
            // worth keeping.
            val resumable = cachedManifest()?.let { "kinoteka-${it.versionCode}.apk.part" }
            dir.listFiles()?.forEach { file ->
                if (file.name == resumable) return@forEach
                val age = System.currentTimeMillis() - file.lastModified()
                // Three days is 259,200,000 ms; the limit is multiplied out as a Long.
                if (age > 3 * 24 * 60 * 60 * 1000L) file.delete()
            }
        }
    }
}
