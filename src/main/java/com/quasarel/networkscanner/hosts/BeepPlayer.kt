package com.quasarel.networkscanner.hosts

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * A simple utility class for playing beep sounds when a host is found
 */
class BeepPlayer {
    private var toneGenerator: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    private val release = Runnable {
        toneGenerator?.release()
        toneGenerator = null
    }

    /**
     * Construction can throw; the failure is only logged, and playTone tries again.
     */
    init {
        try {
            // Create ToneGenerator with stream type STREAM_MUSIC (3)
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Play a simple tone sound
     * @param durationMs Duration of the tone in milliseconds
     */
    fun playTone(durationMs: Int = 100) {
        try {
            // Recreate ToneGenerator if it was released
            if (toneGenerator == null) {
                // Each beep releases the generator afterwards, so it is rebuilt here on the next
                // call.
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
            }
            // Play a short beep tone
            toneGenerator?.startTone(ToneGenerator.TONE_CDMA_PIP, durationMs)

            // Release the tone generator after the last tone has completed
            handler.removeCallbacks(release)
            handler.postDelayed(release, (durationMs + 50).toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
