/*
 * Releases each MediaPlayer once playback completes and removes it from the shared activePlayers
 * list.
 */
package com.draletro.einstein.data

import android.media.MediaPlayer

class ReleaseCompletionListener(private val activePlayers: MutableList<MediaPlayer>) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        mp?.let {
            it.release()
            activePlayers.remove(it)
        }
    }
}
