// Stand-in for androidx.media3.common, which no registry serves: only the types and members that
// NativnyPrehravac calls. It reads and decodes no media; ExoPlayer keeps the player's state.
package androidx.media3.common

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_TEXT = 3
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
}

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
    const val TEXT_VTT = "text/vtt"
}

data class AudioAttributes(val usage: Int, val contentType: Int) {
    class Builder {
        /**
         * Usage starts at 0 in this stub, whereas media3's AudioAttributes.Builder starts it at
         * C.USAGE_MEDIA.
         */
        private var usage = 0
        private var contentType = 0
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun build() = AudioAttributes(usage, contentType)
    }
}

class MediaItem private constructor(
    val uri: String?,
    val mimeType: String?,
    val liveConfiguration: LiveConfiguration?,
    val subtitleConfigurations: List<SubtitleConfiguration>,
) {
    fun buildUpon(): Builder = Builder().setUri(uri).setMimeType(mimeType)
        .setLiveConfiguration(liveConfiguration).setSubtitleConfigurations(subtitleConfigurations)

    class Builder {
        private var uri: String? = null
        private var mimeType: String? = null
        private var liveConfiguration: LiveConfiguration? = null
        private var subtitleConfigurations: List<SubtitleConfiguration> = emptyList()
        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setLiveConfiguration(liveConfiguration: LiveConfiguration?) = apply { this.liveConfiguration = liveConfiguration }
        fun setSubtitleConfigurations(subtitleConfigurations: List<SubtitleConfiguration>) =
            apply { this.subtitleConfigurations = subtitleConfigurations.toList() }
        // Keeps the mime type and subtitles even without a uri, whereas media3 puts them in
        // localConfiguration only when a uri is set.
        fun build() = MediaItem(uri, mimeType, liveConfiguration, subtitleConfigurations)
    }

    class LiveConfiguration(val minPlaybackSpeed: Float, val maxPlaybackSpeed: Float) {
        class Builder {
            /**
             * Both speeds default to 1 in this stub, whereas media3 leaves them at C.RATE_UNSET.
             */
            private var minPlaybackSpeed = 1f
            private var maxPlaybackSpeed = 1f
            fun setMinPlaybackSpeed(speed: Float) = apply { minPlaybackSpeed = speed }
            fun setMaxPlaybackSpeed(speed: Float) = apply { maxPlaybackSpeed = speed }
            fun build() = LiveConfiguration(minPlaybackSpeed, maxPlaybackSpeed)
        }
    }

    class SubtitleConfiguration(val uri: Uri, val mimeType: String?, val language: String?, val label: String?, val id: String?) {
        class Builder(private val uri: Uri) {
            private var mimeType: String? = null
            private var language: String? = null
            private var label: String? = null
            private var id: String? = null
            fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
            fun setLanguage(language: String?) = apply { this.language = language }
            fun setLabel(label: String?) = apply { this.label = label }
            fun setId(id: String?) = apply { this.id = id }
            fun build() = SubtitleConfiguration(uri, mimeType, language, label, id)
        }
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause)

data class VideoSize(val width: Int, val height: Int, val pixelWidthHeightRatio: Float = 1f)

/** A timeline of [periodCount] periods, each starting at the start of its window. */
class Timeline(private val periodCount: Int) {
    val isEmpty: Boolean get() = periodCount == 0

    fun getPeriod(periodIndex: Int, period: Period): Period = period.apply { positionInWindowMs = 0 }

    class Period {
        var positionInWindowMs = 0L
    }
}

class Format(val id: String?)

/**
 * Groups compare by identity and may hold no formats. Media3's TrackGroup compares id and formats
 * and rejects an empty group, which changes how keys of the overrides map match.
 */
class TrackGroup(val type: Int, vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size
    fun getFormat(index: Int) = formats[index]
}

/**
 * The index is not checked, whereas media3's override keeps a list of indices and throws for one
 * outside the group.
 */
data class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int) {
    val type: Int get() = mediaTrackGroup.type
}

data class TrackSelectionParameters(
    val disabledTrackTypes: Set<Int> = emptySet(),
    val overrides: Map<TrackGroup, TrackSelectionOverride> = emptyMap(),
) {
    fun buildUpon() = Builder(this)

    class Builder(from: TrackSelectionParameters) {
        private val disabledTrackTypes = from.disabledTrackTypes.toMutableSet()
        private val overrides = from.overrides.toMutableMap()
        fun clearOverridesOfType(type: Int) = apply { overrides.keys.removeAll { it.type == type } }
        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            clearOverridesOfType(override.type)
            overrides[override.mediaTrackGroup] = override
        }
        fun setTrackTypeDisabled(type: Int, disabled: Boolean) =
            apply { if (disabled) disabledTrackTypes.add(type) else disabledTrackTypes.remove(type) }
        fun build() = TrackSelectionParameters(disabledTrackTypes.toSet(), overrides.toMap())
    }
}

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val trackSelected: BooleanArray) {
        val type: Int get() = mediaTrackGroup.type
        val length: Int get() = mediaTrackGroup.length
        val isSelected: Boolean get() = trackSelected.any { it }
        fun getTrackFormat(trackIndex: Int) = mediaTrackGroup.getFormat(trackIndex)
        fun isTrackSelected(trackIndex: Int) = trackSelected[trackIndex]
    }
}

interface Player {
    val currentTimeline: Timeline
    val currentPeriodIndex: Int
    val currentPosition: Long

    class PositionInfo(val positionMs: Long)

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onCues(cueGroup: androidx.media3.common.text.CueGroup) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3
        const val DISCONTINUITY_REASON_SEEK = 1
    }
}
