/*
 * Playback contract that AudioPlayer implements. The onStarted argument of play defaults to a
 * no-op.
 */
package com.fenmemex.mobilecore.form.recording

interface AudioPlayerInterface {

    fun isPlaying(): Boolean

    fun play(onStarted: () -> Unit = {})

    fun pause()

    fun stop()

    fun currentPosition(): Long

    fun duration(): Long

    fun release()
}
