package com.jalbevex.listeningdevice.data.hearingtest

import com.jalbevex.listeningdevice.audio.Tone

/**
 * Mutable fields, so one instance can be updated in place rather than copied.
 */
data class ToneInfo(var ear: Tone.Ear, var frequencyIndex: Int, var db : Double)
