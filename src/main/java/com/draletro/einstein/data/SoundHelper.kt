/*
 * Plays short sound effects, but only while Settings.playSounds is set: two bundled asset clips
 * and the device's default notification and alarm sounds. Asset clips go through an asset file
 * descriptor into a new MediaPlayer that is prepared synchronously. System sounds use
 * MediaPlayer.create on a RingtoneManager URI. Each call builds its own player and attaches a
 * completion listener to it.
 */
package com.draletro.einstein.data

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.draletro.einstein.Settings
import java.util.LinkedList

object SoundHelper {
    fun playFanfare(context: Context) {
        if (Settings.playSounds) {

            val fileDescriptor = context.assets.openFd("fanfare.mp3")

            // A fresh list holding only this call's player, which is handed to
            // ReleaseCompletionListener.
            val mediaPlayers = LinkedList<MediaPlayer>()

            val mediaPlayer = MediaPlayer()
            mediaPlayers.add(mediaPlayer)

            mediaPlayer.setOnCompletionListener(ReleaseCompletionListener(mediaPlayers))

            // The asset is a region inside a larger file, so the start offset and length select
            // just its bytes; MediaPlayer lets the descriptor be closed once setDataSource
            // returns.
            mediaPlayer.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            fileDescriptor.close()
            // prepare blocks the calling thread until the clip is ready to start.
            mediaPlayer.prepare()
            mediaPlayer.start()
        }
    }

    fun playWopWop(context: Context) {
        if (Settings.playSounds) {
            val fileDescriptor = context.assets.openFd("wah-wah.mp3")

            val mediaPlayers = LinkedList<MediaPlayer>()

            val mediaPlayer = MediaPlayer()
            mediaPlayers.add(mediaPlayer)

            mediaPlayer.setOnCompletionListener(ReleaseCompletionListener(mediaPlayers))

            mediaPlayer.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            fileDescriptor.close()
            mediaPlayer.prepare()
            mediaPlayer.start()
        }
    }

    fun playNotification(context: Context) {
        if (Settings.playSounds) {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // MediaPlayer.create returns a player that is already prepared, so start can follow
            // directly. It returns null when there is nothing to play, e.g. no default sound.
            val r = MediaPlayer.create(context, notification)
            // Releasing on completion frees each player after a single play-through.
            r?.setOnCompletionListener { it.release() }
            r?.start()
        }
    }

    fun playAlarm(context: Context) {
        if (Settings.playSounds) {
            val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val r = MediaPlayer.create(context, alarm)
            r?.setOnCompletionListener { it.release() }
            r?.start()
        }
    }
}
