/*
 * Records microphone audio as AAC in an MPEG-4 file at the given path. start builds, prepares and
 * starts a MediaRecorder. stop ends the recording, and release frees the recorder and clears the
 * reference so another start can follow.
 */
package com.fenmemex.mobilecore.form.recording

import android.media.MediaRecorder
import android.util.Log
import java.io.IOException

class AudioRecorder : AudioRecorderInterface {

    companion object {
        const val ext = ".m4a"
    }

    var recorder: MediaRecorder? = null

    override fun start(filePath: String) {
        // recorder is assigned only after apply completes. The return in the catch block exits
        // start itself, so a failed prepare leaves recorder unchanged.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(filePath)
            // MediaRecorder requires the output format to be set before the encoder.
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            try {
                prepare()
            } catch (e: IOException) {
                Log.e("AudioRecorder", "prepare() failed")
                release()
                return
            }
            start()
        }
    }

    override fun stop() {
        // No recorder means prepare failed: the caller then discards the file.
        recorder?.stop() ?: throw IllegalStateException("not recording")
    }

    override fun release() {
        recorder?.release()
        recorder = null
    }

    /**
     * Returns 0 when there is no recorder.
     */
    override fun getMaxAmplitude() = recorder?.maxAmplitude ?: 0
}
