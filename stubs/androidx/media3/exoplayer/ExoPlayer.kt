// Stand-in for androidx.media3.exoplayer, which no registry serves: a player engine is not rebuilt.
// It reads and decodes no media. It keeps the player's state (item, position, play/pause, speed,
// volume, text tracks of the item's subtitles) and reports it to its listeners as a player would,
// so that the project's code runs: no video size, no decoder counters, no cues, no errors.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class DefaultLoadControl private constructor(val bufferDurationsMs: List<Int>) {
    class Builder {
        private var bufferDurationsMs = emptyList<Int>()
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) =
            apply { bufferDurationsMs = listOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs) }
        fun build() = DefaultLoadControl(bufferDurationsMs)
    }
}

class DecoderCounters {
    var renderedOutputBufferCount = 0
    var droppedBufferCount = 0
    var skippedOutputBufferCount = 0
    fun ensureUpdated() = Unit
}

class ExoPlayer private constructor(val builder: Builder) : Player {
    class Builder(val context: Context) {
        var mediaSourceFactory: DefaultMediaSourceFactory? = null
            private set
        var loadControl: DefaultLoadControl? = null
            private set
        var audioAttributes: AudioAttributes? = null
            private set
        var handleAudioFocus = false
            private set
        var handleAudioBecomingNoisy = false
            private set

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = apply { mediaSourceFactory = factory }
        fun setLoadControl(loadControl: DefaultLoadControl) = apply { this.loadControl = loadControl }
        /**
         * The settings are only stored: there is no audio focus or noisy-output handling, so the
         * focus-loss and becoming-noisy pause reasons never arrive as they would from ExoPlayer.
         */
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) =
            apply { this.audioAttributes = audioAttributes; this.handleAudioFocus = handleAudioFocus }
        fun setHandleAudioBecomingNoisy(handle: Boolean) = apply { handleAudioBecomingNoisy = handle }
        fun build() = ExoPlayer(this)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var textGroups = emptyList<TrackGroup>()
    /** Counts prepare calls, so that a READY posted for an earlier one is dropped. */
    private var preparation = 0
    /** Position at [anchorRealtimeMs]; while playing, the position moves on from there. */
    private var anchorPositionMs = 0L
    private var anchorRealtimeMs = 0L
    private var speed = 1f

    var surfaceView: SurfaceView? = null
        private set
    /**
     * Any value is kept, whereas ExoPlayer clamps volume to 0..1.
     */
    var volume = 1f
    var currentMediaItem: MediaItem? = null
        private set
    var playbackState = Player.STATE_IDLE
        private set
    val isPlaying: Boolean get() = playbackState == Player.STATE_READY && playWhenReady
    /**
     * False even for a live stream, which ExoPlayer reports as live.
     */
    val isCurrentMediaItemLive = false
    val duration = C.TIME_UNSET
    val videoSize = VideoSize(0, 0)
    val videoDecoderCounters: DecoderCounters? = null

    var playWhenReady = false
        set(value) {
            if (field == value) return
            val wasPlaying = isPlaying
            anchor()
            field = value
            listeners.toList().forEach { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
            reportIsPlaying(wasPlaying)
        }

    var trackSelectionParameters = TrackSelectionParameters()
        set(value) {
            if (field == value) return
            field = value
            handler.post { listeners.toList().forEach { it.onTracksChanged(currentTracks) } }
        }

    /** One text group per subtitle of the item; the selection follows [trackSelectionParameters]. */
    val currentTracks: Tracks
        get() = Tracks(textGroups.map { group ->
            val override = trackSelectionParameters.overrides[group]
            val enabled = C.TRACK_TYPE_TEXT !in trackSelectionParameters.disabledTrackTypes
            Tracks.Group(group, BooleanArray(group.length) { enabled && override?.trackIndex == it })
        })

    override val currentTimeline: Timeline get() = Timeline(if (currentMediaItem == null) 0 else 1)
    override val currentPeriodIndex = 0
    override val currentPosition: Long
        get() = if (isPlaying) anchorPositionMs + ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * speed).toLong() else anchorPositionMs
    /**
     * Nothing is buffered ahead of the playhead in this stub.
     */
    val bufferedPosition: Long get() = currentPosition

    fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    fun setVideoSurfaceView(view: SurfaceView?) {
        surfaceView = view
    }

    /**
     * Any speed is accepted, whereas media3 rejects a speed of zero or below.
     */
    fun setPlaybackSpeed(speed: Float) {
        anchor()
        this.speed = speed
    }

    fun setMediaItem(item: MediaItem, startPositionMs: Long) {
        currentMediaItem = item
        textGroups = item.subtitleConfigurations.map { TrackGroup(C.TRACK_TYPE_TEXT, Format(it.id)) }
        anchor(startPositionMs)
    }

    /**
     * Goes to READY on the next main-looper turn even with no item, where ExoPlayer would go to
     * STATE_ENDED.
     */
    fun prepare() {
        val current = ++preparation
        changeState(Player.STATE_BUFFERING)
        handler.post {
            if (current == preparation && playbackState == Player.STATE_BUFFERING) {
                changeState(Player.STATE_READY)
                listeners.toList().forEach { it.onTracksChanged(currentTracks) }
            }
        }
    }

    fun seekTo(positionMs: Long) {
        val old = Player.PositionInfo(currentPosition)
        anchor(positionMs)
        listeners.toList().forEach { it.onPositionDiscontinuity(old, Player.PositionInfo(positionMs), Player.DISCONTINUITY_REASON_SEEK) }
    }

    /**
     * Also drops the item and its text tracks, whereas ExoPlayer's stop keeps the playlist and
     * only clearMediaItems removes it.
     */
    fun stop() = toIdle()

    fun clearMediaItems() = toIdle()

    fun release() {
        toIdle()
        listeners.clear()
    }

    private fun toIdle() {
        preparation++
        changeState(Player.STATE_IDLE)
        currentMediaItem = null
        textGroups = emptyList()
    }

    private fun anchor(positionMs: Long = currentPosition) {
        anchorPositionMs = positionMs
        anchorRealtimeMs = SystemClock.elapsedRealtime()
    }

    private fun changeState(state: Int) {
        if (state == playbackState) return
        val wasPlaying = isPlaying
        anchor()
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        reportIsPlaying(wasPlaying)
    }

    private fun reportIsPlaying(wasPlaying: Boolean) {
        if (isPlaying != wasPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
    }
}
