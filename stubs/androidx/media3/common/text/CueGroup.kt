// Stand-in for androidx.media3.common.text, which no registry serves: the stand-in player reads no
// media, so it never reports cues.
package androidx.media3.common.text

class Cue(val text: CharSequence?)

class CueGroup(val cues: List<Cue>)
