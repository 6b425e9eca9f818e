package com.fenmemex.mobilecore.form.recording

import android.Manifest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.client.FileDownloader
import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.AttachmentManager
import com.fenmemex.mobilecore.form.FieldAttachment
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.SimplePermissionRequester
import com.fenmemex.mobilecore.form.fields.AttachmentField
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Drives RecorderDialog: asks for the microphone, records an .m4a file into the cache folder while
 * the button is held, plays it back, and on complete hands it to the form as a file attachment
 * (of the field, or of the item when the field id is 0).
 */
class RecorderViewModel : ViewModel() {

    // How often the recording level is read for the indicator.
    private val AMPLITUDE_PERIOD_MS = 100L

    private val state = MutableLiveData<RecorderState>()
    private val handler = Handler(Looper.getMainLooper())
    private var recorder: AudioRecorderInterface? = null
    private var player: AudioPlayerInterface? = null
    private var cacheDir: File? = null
    private var file: File? = null
    private var recordingStarted = 0L
    private var recordedLength = 0L

    private val amplitudeReader = object : Runnable {
        override fun run() {
            recorder?.let {
                state.value = Recording(it.getMaxAmplitude())
                handler.postDelayed(this, AMPLITUDE_PERIOD_MS)
            }
        }
    }

    /**
     * The first call asks for RECORD_AUDIO: the state stays NoPermission until it is granted.
     */
    fun getRecorderState(form: FormFragment): LiveData<RecorderState> {
        if (state.value == null) {
            cacheDir = form.requireContext().cacheDir
            state.value = NoPermission
            SimplePermissionRequester(Manifest.permission.RECORD_AUDIO) {
                if (state.value == NoPermission) state.value = BeforeRecording
            }.request(form)
        }
        return state
    }

    fun startRecording() {
        if (state.value != BeforeRecording) return
        val newFile = File(cacheDir, "audio_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}${AudioRecorder.ext}")
        file = newFile
        recorder = AudioRecorder().apply { start(newFile.absolutePath) }
        recordingStarted = SystemClock.elapsedRealtime()
        state.value = Recording(0)
        handler.postDelayed(amplitudeReader, AMPLITUDE_PERIOD_MS)
    }

    /**
     * A recording too short to hold any sound is thrown away and the dialog waits for a new one.
     */
    fun stopRecording() {
        val current = recorder ?: return
        handler.removeCallbacks(amplitudeReader)
        recorder = null
        recordedLength = SystemClock.elapsedRealtime() - recordingStarted
        val stopped = try {
            current.stop()
            true
        } catch (e: RuntimeException) {
            Log.e("RecorderViewModel", "stop failed", e)
            false
        } finally {
            current.release()
        }
        val recorded = file
        if (stopped && recorded != null) {
            state.value = Recorded(recorded.name, recordedLength)
        } else {
            discardFile()
            state.value = BeforeRecording
        }
    }

    fun playOrPause() {
        val recorded = file ?: return
        when (val current = state.value) {
            is Playing -> {
                player?.pause()
                state.value = Recorded(recorded.name, player?.currentPosition() ?: current.duration)
            }
            is Recorded -> {
                val audio = player ?: AudioPlayer(Uri.fromFile(recorded).toString()) { _, duration ->
                    state.value = Recorded(recorded.name, duration)
                }.also { player = it }
                audio.play {
                    state.value = Playing(recorded.name, audio.duration()) { audio.currentPosition() }
                }
            }
            else -> Unit
        }
    }

    /**
     * Throws the recording away; the dialog is ready to record again.
     */
    fun cancel() {
        stopAll()
        discardFile()
        state.value = BeforeRecording
    }

    fun complete(form: FormFragment, fieldId: Int) {
        val recorded = file ?: return
        stopAll()
        val attachment = if (fieldId == 0) Attachment(0, Attachment.Type.FILE)
            else FieldAttachment(0, Attachment.Type.FILE, fieldId)
        attachment.filename = recorded.name
        attachment.title = ""
        val field = form.findFieldById(fieldId) as? AttachmentField
        val info = AttachmentManager.AttachmentInfo(attachment, field,
                FileDownloader.getFileProviderUri(form.context, recorded))
        // The cached file is deleted once the upload is over.
        info.setUploadCompletedListener { recorded.delete() }
        file = null
        form.attachExecute(info)
        state.value = Dismissed
    }

    private fun stopAll() {
        handler.removeCallbacks(amplitudeReader)
        recorder?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                Log.e("RecorderViewModel", "stop failed", e)
            }
            it.release()
        }
        recorder = null
        player?.release()
        player = null
    }

    private fun discardFile() {
        file?.delete()
        file = null
    }

    override fun onCleared() {
        super.onCleared()
        stopAll()
        discardFile()
    }
}
