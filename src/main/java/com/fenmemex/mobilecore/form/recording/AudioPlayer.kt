/*
 * Streams audio from a URL with a MediaPlayer that is created lazily. The SSO token is sent as a
 * request header. The prepared and preparing flags decide what play does: start at once, start an
 * async prepare, or wait for the prepare already pending. Completion and errors both report to the
 * completed callback.
 */
package com.fenmemex.mobilecore.form.recording

import android.media.MediaPlayer
import android.net.Uri
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract

class AudioPlayer(val url: String, val completed: (currentPosition: Long, duration: Long) -> Unit) : AudioPlayerInterface {

    var player: MediaPlayer? = null

    var prepared: Boolean = false

    var preparing: Boolean = false

    override fun isPlaying(): Boolean {
        return prepared && player?.isPlaying ?: false
    }

    override fun play(onStarted: () -> Unit) {
        if (player == null) player = MediaPlayer()
        // The listener is set again on each call and starts playback when the async prepare
        // finishes.
        player?.setOnPreparedListener {
            preparing = false
            prepared = true
            it.start()
            onStarted.invoke()
        }
        if (prepared) {
            player?.start()
            onStarted.invoke()
        } else if (!preparing) {
            preparing = true
            prepare()
        }
    }

    private fun prepare() {
        val context = RunningApp.getContext()
        val uri = Uri.parse(url)
        val token = NetInteract.getInstance().ssoToken
        val headers = HashMap<String, String>().apply {
            put("Alfssoauthntoken", token)
        }
        player?.apply {
            setDataSource(context, uri, headers)
            setOnCompletionListener {
                completed(currentPosition(), duration())
            }
            // Clearing both flags lets the next play prepare again. Returning true marks the error
            // as handled, so MediaPlayer does not also call the completion listener.
            setOnErrorListener { mp, _, _ ->
                mp.reset()
                preparing = false
                prepared = false
                completed(0L, 0L)
                true
            }
            prepareAsync()
        }
    }

    override fun pause() {
        player?.pause()
    }

    override fun stop() {
        if (prepared) {
            player?.pause()
            player?.seekTo(0)
        }
    }

    override fun currentPosition(): Long = player?.currentPosition?.toLong() ?: 0L

    override fun duration(): Long = player?.duration?.toLong() ?: 0L

    /**
     * After release, the next play builds a new MediaPlayer.
     */
    override fun release() {
        player?.release()
        player = null
        preparing = false
        prepared = false
    }
}
