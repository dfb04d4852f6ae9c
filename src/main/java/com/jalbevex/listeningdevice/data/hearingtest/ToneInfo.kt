package com.jalbevex.listeningdevice.data.hearingtest

import com.jalbevex.listeningdevice.audio.Tone

/**
 * The state of a TonePermanent tone: its index in C.FREQUENCIES, its ear and its level in dBFS,
 * in the order HearingTestFragment destructures them. Mutable fields, so one instance can be
 * updated in place rather than copied.
 */
data class ToneInfo(var frequencyIndex: Int, var ear: Tone.Ear, var db : Double)
