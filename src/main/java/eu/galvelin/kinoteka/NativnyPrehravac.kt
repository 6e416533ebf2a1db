/*
 * Plays one video stream at a time with Media3 ExoPlayer on a native surface, driven by JSON
 * control messages and reporting back through `posli`. `spracuj` dispatches on the `t` key.
 * `otvor` checks the URL, creates the single player lazily or reuses it, and sets up the media
 * item, subtitles, volume, speed and fill mode. It then shows `ram` and starts the repeating
 * `hlasStav` report. The generation number from `otvor` tags every event and report, and playback
 * messages carrying another generation are ignored. Network loads go through an OkHttp client that
 * refuses hosts rejected by `NativnaPolitika` and adds the session cookie only for allowed hosts.
 */
package eu.galvelin.kinoteka

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Natívny prehrávač (Media3 ExoPlayer) vo vlastnej ploche nad obsahom.
 * Riadi sa správami cez [spracuj]; stav a udalosti hlási cez `posli`.
 */
class NativnyPrehravac(
    private val context: Context,
    private val userAgent: String,
    /** Cookie relácie, číta sa pri každej požiadavke. */
    private val cookie: () -> String,
    /** Odchádzajúca správa. */
    private val posli: (JSONObject) -> Unit,
    /** Volá sa pri zobrazení/skrytí natívnej plochy. */
    private val naAktivitu: (Boolean) -> Unit,
) {
    /**
     * Runs the `hlasStav` loop on the main thread, the same thread the player callbacks use here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reused by `periodaVOkne` so that each position query does not allocate a new Period.
     */
    private val perioda = Timeline.Period()
    private var hrac: ExoPlayer? = null
    /**
     * Set to -1 while closed. `otvor` stores the message's `gen`, or 0 if it has none. `jeTento`
     * reads a missing `gen` as -2, so a message without one never matches an open generation.
     */
    private var gen = -1L
    var aktivny = false
        private set
    /**
     * Set once the first READY after `otvor` has sent `metadata` and `pripraveny`. Until then,
     * size changes send no `metadata`.
     */
    private var pripraveny = false
    /**
     * Stays false until the first READY, so the initial buffering is not reported as `caka`.
     */
    private var bolPripraveny = false
    /**
     * Set by a `posun` message. It is cleared by whichever listener path reports `posunute` first,
     * so the event goes out once per seek.
     */
    private var cakaNaPosun = false
    private var titulkyZoznam: List<Pair<String, String>> = emptyList() // url, jazyk
    /**
     * Same length and order as `titulkyZoznam`. For example, incoming [rejected, ok, ok] gives
     * positions [1, 2].
     */
    private var titulkyPozicie: List<Int> = emptyList() // positions of titulkyZoznam's entries in the incoming array
    /**
     * A position in the incoming subtitle array, or -1 for subtitles off. Only `vyberTitulky` sets
     * it.
     */
    private var zelaneTitulky = -1

    /**
     * Visible only while `aktivny`. `otvor` and `zavri` switch it together with `naAktivitu`.
     */
    val ram = PomerovyRam(context).apply {
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
    }

    /**
     * The player's render target, added to `ram` in `init`.
     */
    private val plocha = SurfaceView(context)

    /** Titulky: biely text s tieňom. */
    private val titulky = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(6f, 0f, 2f, Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(48, 0, 48, 72)
        visibility = View.GONE
    }

    /**
     * Exposed so the caller can place the subtitle view. It is never added to `ram` here.
     */
    val titulkyView: View get() = titulky

    /**
     * Lazy, so it is built on the first `vytvorHraca` and then shared by every later data source.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .addNetworkInterceptor { chain ->
                val u = chain.request().url
                // As a network interceptor it runs for every request sent, including each redirect
                // hop. The IOException reaches the player as a load error.
                if (!NativnaPolitika.povolenyHost(u.scheme, u.host)) throw IOException("požiadavka mimo povoleného hostu")
                chain.proceed(chain.request())
            }
            // Cookie relácie ide len na povolené hosty a viaže sa na host požiadavky;
            // cookies z odpovedí sa neukladajú.
            .cookieJar(object : CookieJar {
                // Cookies set by responses are dropped, so only the `cookie()` value is ever sent.
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit

                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    if (!NativnaPolitika.povolenyHost(url.scheme, url.host)) return emptyList()
                    // The cookie string is read again on every request, so a changed session
                    // cookie takes effect on the next load.
                    return NativnaPolitika.rozdelCookie(cookie()).map { (n, v) ->
                        Cookie.Builder().name(n).value(v).hostOnlyDomain(url.host).path("/").secure().build()
                    }
                }
            })
            .build()
    }

    init {
        // The surface fills the frame, and `PomerovyRam` sizes the frame itself.
        ram.addView(plocha, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /**
     * Buffering: at least 15 s and at most 45 s ahead, 2.5 s before starting and 5 s after a
     * rebuffer. The `true` lets the player manage audio focus, and a focus loss comes back through
     * `onPlayWhenReadyChanged`.
     */
    private fun vytvorHraca(): ExoPlayer {
        val zdrojFactory = OkHttpDataSource.Factory(http).setUserAgent(userAgent)
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(zdrojFactory))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 45_000, 2_500, 5_000)
                    .build(),
            )
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        p.setVideoSurfaceView(plocha)
        p.addListener(sluchac)
        return p
    }

    /**
     * A message counts only while open and when its `gen` equals the current one. Stale messages
     * from an earlier `otvor` are ignored silently.
     */
    private fun jeTento(sprava: JSONObject): Boolean = aktivny && sprava.optLong("gen", -2) == gen

    /** Spracuje riadiacu správu podľa kľúča `t`. */
    fun spracuj(sprava: JSONObject) {
        // Unknown types are ignored. `otvor`, `zavri`, `vyplnenie` and `titulky_velkost` act
        // without any generation check.
        when (sprava.optString("t")) {
            "otvor" -> otvor(sprava)
            "hraj" -> if (jeTento(sprava)) hrac?.playWhenReady = true
            "pauza" -> if (jeTento(sprava)) hrac?.playWhenReady = false
            "posun" -> if (jeTento(sprava)) posun(sprava.optDouble("cas", 0.0))
            "rychlost" -> if (jeTento(sprava)) hrac?.setPlaybackSpeed(sprava.optDouble("rychlost", 1.0).toFloat().coerceIn(0.25f, 4f))
            "hlasitost" -> if (jeTento(sprava)) hrac?.volume = if (sprava.optBoolean("ticho")) 0f else sprava.optDouble("hlasitost", 1.0).toFloat().coerceIn(0f, 1f)
            "vyplnenie" -> ram.setVyplnit(sprava.optString("rezim") == "cover")
            "titulky_velkost" -> titulky.setTextSize(TypedValue.COMPLEX_UNIT_SP, NativnaPolitika.velkostTitulkovSp(sprava.optDouble("faktor", 1.0)))
            "titulky" -> if (jeTento(sprava)) titulky(sprava)
            "zavri" -> zavri()
        }
    }

    private fun otvor(sprava: JSONObject) {
        val url = sprava.optString("url")
        // A rejected URL sends `chyba` with the message's own gen. It leaves the current
        // generation and playback untouched.
        if (!NativnaPolitika.povolenaAdresa(url)) {
            udalost(sprava.optLong("gen"), "chyba", JSONObject().put("druh", "format"))
            return
        }
        gen = sprava.optLong("gen")
        pripraveny = false
        bolPripraveny = false
        cakaNaPosun = false
        // Clears cue text left from the previous stream.
        zobrazTitulky("")
        // One player instance is reused across opens until `uvolni` releases it.
        val p = hrac ?: vytvorHraca().also { hrac = it }
        val builder = MediaItem.Builder().setUri(url)
        // The query is stripped first, so `a/b.m3u8?x=1` is treated as HLS. Other URLs keep the
        // type the media source factory infers.
        if (url.substringBefore('?').endsWith(".m3u8")) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        // Min and max live speed of 1.0 keep live streams from being sped up or slowed down to
        // hold the live offset.
        builder.setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder()
                .setMinPlaybackSpeed(1.0f).setMaxPlaybackSpeed(1.0f)
                .build(),
        )
        // Must run before `vyberTitulky`, which checks the index against the `titulkyPozicie`
        // stored here.
        builder.setSubtitleConfigurations(titulkyKonfiguracia(sprava.optJSONArray("titulky")))
        p.volume = if (sprava.optBoolean("ticho")) 0f else sprava.optDouble("hlasitost", 1.0).toFloat().coerceIn(0f, 1f)
        p.setPlaybackSpeed(sprava.optDouble("rychlost", 1.0).toFloat().coerceIn(0.25f, 4f))
        ram.setVyplnit(sprava.optString("vyplnenie") == "cover")
        titulky.setTextSize(TypedValue.COMPLEX_UNIT_SP, NativnaPolitika.velkostTitulkovSp(sprava.optDouble("titulkyVelkost", 1.0)))
        p.playWhenReady = false // nehrá, kým nepríde správa `hraj`
        // Start position 0 replaces any previous item.
        p.setMediaItem(builder.build(), 0)
        p.prepare()
        // Tracks are usually not known yet right after `prepare`. In that case only the text type
        // is enabled, and `onTracksChanged` applies the override later.
        vyberTitulky(sprava.optInt("titulkyIndex", -1))
        // `naAktivitu` fires only on a change, so reopening while open does not call it again.
        if (!aktivny) {
            aktivny = true
            ram.visibility = View.VISIBLE
            naAktivitu(true)
        }
        // Removing before posting keeps a single report loop even across repeated opens.
        handler.removeCallbacks(hlasStav)
        handler.post(hlasStav)
    }

    /** Zloženie titulkových odkazov zo správy tvorcu + zapamätanie poradia titulkov. */
    private fun titulkyKonfiguracia(zoznam: JSONArray?): List<MediaItem.SubtitleConfiguration> {
        val sub = mutableListOf<MediaItem.SubtitleConfiguration>()
        val zaznam = mutableListOf<Pair<String, String>>()
        val pozicie = mutableListOf<Int>()
        if (zoznam != null) {
            // At most the first 20 entries are read. Positions beyond 19 are never offered.
            for (i in 0 until minOf(zoznam.length(), 20)) {
                val o = zoznam.optJSONObject(i) ?: continue
                val u = o.optString("url")
                // A skipped entry leaves a gap: ids use the array position `i`, so an id like `t2`
                // still refers to incoming index 2.
                if (!NativnaPolitika.povolenaAdresa(u)) continue
                val jazyk = o.optString("jazyk").ifBlank { "und" }
                zaznam.add(u to jazyk)
                pozicie.add(i)
                sub.add(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(u))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(jazyk)
                        .setLabel(o.optString("nazov"))
                        .setId("t$i")
                        .build(),
                )
            }
        }
        // Replaces the stored lists on every call, including the one made from `titulky()`.
        titulkyZoznam = zaznam
        titulkyPozicie = pozicie
        return sub
    }

    /** Titulková správa: pri zmene URL sa médium pripraví znova na tej istej pozícii. */
    private fun titulky(sprava: JSONObject) {
        val p = hrac ?: return
        val zoznam = sprava.optJSONArray("titulky")
        val nove = (0 until (zoznam?.length() ?: 0)).map { zoznam?.optJSONObject(it)?.optString("url") ?: "" }
            .filter { NativnaPolitika.povolenaAdresa(it) }
        val doterajsie = titulkyZoznam.map { it.first }
        // The list of allowed URLs is compared in order. An unchanged list only reselects the
        // track without preparing again.
        if (nove != doterajsie) {
            // Position and play intent are saved first, because `setMediaItem` and `prepare` reset
            // them.
            val poloha = p.currentPosition
            val hraje = p.playWhenReady
            // With no current item nothing is rebuilt, and the selection below is skipped too.
            val item = p.currentMediaItem ?: return
            p.setMediaItem(
                item.buildUpon().setSubtitleConfigurations(titulkyKonfiguracia(zoznam)).build(),
                poloha,
            )
            p.prepare()
            p.playWhenReady = hraje
        }
        // This message uses the key `index`, while `otvor` uses `titulkyIndex`.
        vyberTitulky(sprava.optInt("index", -1))
    }

    /**
     * For example, with positions [1, 2], index 2 is kept and index 0 becomes -1.
     */
    private fun vyberTitulky(index: Int) {
        // The index is a position in the incoming array, as the ids are. One that names no allowed
        // entry becomes -1, which turns text tracks off.
        zelaneTitulky = if (index in titulkyPozicie) index else -1
        aplikujTitulky()
    }

    /** Výber textových trackov podľa želania tvorcu (Media3 štandardná cesta). */
    private fun aplikujTitulky() {
        val p = hrac ?: return
        val vyber = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        if (zelaneTitulky < 0) {
            p.trackSelectionParameters = vyber.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            zobrazTitulky("")
            return
        }
        // A format id matches when it equals `t<n>` or ends with `:t<n>`. Both forms are checked
        // here and in `onTracksChanged`.
        val ziadane = "t$zelaneTitulky"
        val skupina = p.currentTracks.groups.firstOrNull { g ->
            g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any {
                val id = g.getTrackFormat(it).id
                id == ziadane || id?.endsWith(":$ziadane") == true
            }
        }
        vyber.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        // If no matching group exists yet, text stays enabled with no override until
        // `onTracksChanged` calls this again.
        if (skupina != null) {
            // `first` finds a match because `skupina` was picked by the same test.
            val idx = (0 until skupina.length).first {
                val id = skupina.getTrackFormat(it).id
                id == ziadane || id?.endsWith(":$ziadane") == true
            }
            vyber.setOverrideForType(TrackSelectionOverride(skupina.mediaTrackGroup, idx))
        }
        p.trackSelectionParameters = vyber.build()
    }

    private fun zobrazTitulky(text: CharSequence) {
        titulky.text = text
        // Hidden when the text is empty or the player is closed.
        titulky.visibility = if (text.isNullOrEmpty() || !aktivny) View.GONE else View.VISIBLE
    }

    /** Pozastaví prehrávanie a ohlási udalosť `pozastavene`. */
    fun pozastav() {
        val p = hrac ?: return
        // The event goes out only if playback was actually requested, so repeated calls send
        // nothing.
        if (aktivny && p.playWhenReady) {
            p.playWhenReady = false
            udalost(gen, "pozastavene")
        }
    }

    /** Zastaví prehrávanie a skryje natívnu plochu. */
    fun zavri() {
        // Stops the report loop before the state is reset.
        handler.removeCallbacks(hlasStav)
        hrac?.let {
            // The player is stopped and emptied but kept for the next `otvor`.
            it.stop()
            it.clearMediaItems()
        }
        gen = -1
        zobrazTitulky("")
        if (aktivny) {
            aktivny = false
            ram.visibility = View.GONE
            naAktivitu(false)
        }
    }

    /** Zavrie a uvoľní hráča. */
    fun uvolni() {
        // `zavri` runs first so that the loop, visibility and `naAktivitu` are handled before
        // release.
        zavri()
        hrac?.release()
        hrac = null
    }

    private fun posun(casS: Double) {
        val p = hrac ?: return
        // `posunute` is reported by the listener once the seek lands, not here.
        cakaNaPosun = true
        // `NativnaPolitika.cielVOkneMs` turns seconds into a window position using the period's
        // offset.
        p.seekTo(NativnaPolitika.cielVOkneMs(casS, periodaVOkne(p)))
    }

    private fun periodaVOkne(p: Player): Long {
        val tl = p.currentTimeline
        // An empty timeline gives offset 0, so times pass through unchanged.
        if (tl.isEmpty) return 0
        return tl.getPeriod(p.currentPeriodIndex, perioda).positionInWindowMs
    }

    /**
     * Converts the player's window position to period time in seconds.
     */
    private fun casS(p: Player) = NativnaPolitika.casPeriodyMs(p.currentPosition, periodaVOkne(p)) / 1000.0

    private val sluchac = object : Player.Listener {
        override fun onPlaybackStateChanged(stav: Int) {
            val p = hrac ?: return
            if (!aktivny) return
            when (stav) {
                Player.STATE_READY -> {
                    // `metadata` and `pripraveny` are sent once per `otvor`. Later READY states
                    // skip them.
                    if (!pripraveny) {
                        pripraveny = true
                        val s = p.videoSize
                        udalost(gen, "metadata", JSONObject().put("w", s.width).put("h", s.height))
                        udalost(gen, "pripraveny")
                    }
                    bolPripraveny = true
                    // Reports a seek that finished by passing through buffering back to READY.
                    if (cakaNaPosun) {
                        cakaNaPosun = false
                        udalost(gen, "posunute", JSONObject().put("cas", casS(p)))
                    }
                }

                // Only rebuffering after the first READY, while play is requested, counts as
                // waiting.
                Player.STATE_BUFFERING -> if (bolPripraveny && p.playWhenReady) udalost(gen, "caka")

                Player.STATE_ENDED -> udalost(gen, "koniec", JSONObject().put("cas", casS(p)))
            }
        }

        override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
            if (!aktivny) return
            // Pauses from `pauza` or `pozastav` do not come through here. Only audio-focus loss
            // and a disconnected audio output produce an event.
            if (!ready && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                    reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
            ) {
                udalost(gen, "pozastavene") // strata audio focusu alebo odpojený zvukový výstup
            }
        }

        override fun onIsPlayingChanged(hra: Boolean) {
            if (aktivny && hra) udalost(gen, "hra")
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            if (size.width > 0 && size.height > 0) {
                // The pixel ratio is included: 1440×1080 with ratio 4/3 gives 1920/1080 ≈ 1.78.
                ram.setPomer(size.width * size.pixelWidthHeightRatio / size.height)
                // Before the first READY, the READY branch sends `metadata` instead.
                if (aktivny && pripraveny) udalost(gen, "metadata", JSONObject().put("w", size.width).put("h", size.height))
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Zoznam treků prišiel/zmenil sa → držať vybraný titulok.
            if (aktivny && zelaneTitulky >= 0) {
                // The override is reapplied only when the wanted track is not already selected,
                // which avoids needless parameter changes on every track update.
                val vybrany = tracks.groups.any { g ->
                    g.type == C.TRACK_TYPE_TEXT && g.isSelected && (0 until g.length).any { i ->
                        val id = g.getTrackFormat(i).id
                        g.isTrackSelected(i) && (id == "t$zelaneTitulky" || id?.endsWith(":t$zelaneTitulky") == true)
                    }
                }
                if (!vybrany) aplikujTitulky()
            }
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cues without text are dropped. An empty result hides the view.
            zobrazTitulky(cueGroup.cues.mapNotNull { it.text }.joinToString("\n"))
        }

        override fun onPositionDiscontinuity(stara: Player.PositionInfo, nova: Player.PositionInfo, dovod: Int) {
            val p = hrac ?: return
            // Posun vyžiadaný správou `posun` sa ohlási, keď je hráč po skoku pripravený.
            if (aktivny && dovod == Player.DISCONTINUITY_REASON_SEEK && cakaNaPosun && p.playbackState == Player.STATE_READY) {
                cakaNaPosun = false
                udalost(gen, "posunute", JSONObject().put("cas", casS(p)))
            }
        }

        override fun onPlayerError(chyba: PlaybackException) {
            if (!aktivny) return
            // HTTP kód z reťazca príčin chyby (0, ak tam nie je).
            var http = 0
            // Walks the cause chain and keeps the first HTTP status found.
            var prud: Throwable? = chyba
            while (prud != null) {
                if (prud is HttpDataSource.InvalidResponseCodeException) {
                    http = prud.responseCode
                    break
                }
                prud = prud.cause
            }
            // Media3 groups error codes by thousands: 2xxx are I/O, 4xxx are decoding, and all
            // others are reported as `format`.
            val druh = when (chyba.errorCode) {
                in 2000..2999 -> "siet" // PlaybackException.ERROR_CODE_IO_*
                in 4000..4999 -> "dekoder" // ERROR_CODE_DECODER_* / ERROR_CODE_DECODING_*
                else -> "format"
            }
            udalost(gen, "chyba", JSONObject().put("http", http).put("druh", druh).put("kod", chyba.errorCode))
        }
    }

    /** Priebežné hlásenie stavu (čas, buffer, trvanie, počty snímok); počas hrania
     *  každých 250 ms, inak každú sekundu. Beží len v aktívnom stave. */
    private val hlasStav: Runnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop, and only `otvor` starts it again.
            val p = hrac ?: return
            if (!aktivny) return
            val perioda = periodaVOkne(p)
            val stav = JSONObject()
                .put("t", "stav")
                .put("gen", gen)
                .put("cas", NativnaPolitika.casPeriodyMs(p.currentPosition, perioda) / 1000.0)
                .put("buf", NativnaPolitika.casPeriodyMs(p.bufferedPosition, perioda) / 1000.0)
            // `trvanie` is sent only for non-live items whose duration is known.
            if (!p.isCurrentMediaItemLive && p.duration != C.TIME_UNSET) {
                stav.put("trvanie", NativnaPolitika.casPeriodyMs(p.duration, perioda) / 1000.0)
            }
            p.videoDecoderCounters?.let { dc ->
                dc.ensureUpdated()
                // `frames` counts rendered, dropped and skipped output buffers together.
                stav.put("frames", dc.renderedOutputBufferCount + dc.droppedBufferCount + dc.skippedOutputBufferCount)
                    .put("dropped", dc.droppedBufferCount)
            }
            posli(stav)
            // The loop reschedules itself: every 250 ms while playing, every second otherwise.
            handler.postDelayed(this, if (p.isPlaying) 250L else 1_000L)
        }
    }

    /** Odošle udalosť `typ` pre generáciu `gen`. */
    private fun udalost(gen: Long, typ: String, data: JSONObject = JSONObject()) {
        // Writes into the given object, so `t`, `gen` and `typ` overwrite any keys of the same
        // name in `data`.
        posli(data.put("t", "udalost").put("gen", gen).put("typ", typ))
    }
}
