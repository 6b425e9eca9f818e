/*
 * Shows a bottom-sheet dialog that records audio for a form attachment field and redraws itself
 * for whatever RecorderState the view model emits. onCreate subscribes to the view model's state
 * for the form, and updateUI sends each state to a method that sets the same shared views. Before
 * recording, the main button works by press-and-hold. After recording, it becomes a confirm button
 * that passes the form and field id to the view model. The field id and title travel in the
 * arguments bundle that newInstance builds.
 */
package com.fenmemex.mobilecore.form.recording

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.fields.AttachmentField
import com.fenmemex.mobilecore.kotlinextensions.observe
import kotlinx.android.synthetic.main.record_dialog.view.*

class RecorderDialog : BottomSheetDialogFragment() {

    // Divisor that normalises maxAmplitude in recording(); it equals the largest signed 16-bit
    // value.
    private val MAX_AMPLITUDE = 32767
    private var viewModel: RecorderViewModel? = null

    companion object {
        const val FIELD_ID_KEY = "filedId"
        const val TITLE = "title"

        @JvmStatic
        fun newInstance(field: AttachmentField? = null): RecorderDialog {
            return RecorderDialog().apply {
                arguments = Bundle().apply {
                    // With no field, id 0 and title "Attachment" are stored, and getFieldId()
                    // falls back to the same 0.
                    putInt(FIELD_ID_KEY, field?.fieldId ?: 0)
                    putString(TITLE, field?.display ?: "Attachment")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getForm() runs here, so a FormFragment tagged "form" must already be in the fragment
        // manager when this dialog is created.
        val listener = ViewModelProvider(this, defaultViewModelProviderFactory)
            .get(RecorderViewModel::class.java)
            .apply { observe(getRecorderState(getForm())) { updateUI(it) } }
        viewModel = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View.inflate(context, R.layout.record_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().playView.setOnClickListener {
            viewModel?.playOrPause()
        }
        requireView().cancelView.setOnClickListener {
            viewModel?.cancel()
        }
    }

    fun updateUI(state: RecorderState?) {
        // A null state is drawn the same as a missing permission, with recording disabled.
        when (state) {
            is NoPermission, null -> {
                noPermission()
            }
            is BeforeRecording -> {
                beforeRecording()
            }
            is Recording -> {
                recording(state.maxAmplitude)
            }
            is Recorded -> {
                afterRecording(state.fileName, state.currentTime)
            }
            is Playing -> {
                playing(state.fileName, state.currentTime(), state.duration)
            }
            is Dismissed -> {
                dismiss()
            }
        }
    }

    private fun noPermission() {
        requireView().apply {
            cancelView.visibility = View.GONE
            playView.visibility = View.GONE
            titleView.visibility = View.GONE
            fabView.isEnabled = false
        }
    }

    fun beforeRecording() {
        requireView().apply {
            timerView.stop()
            timerView.setText(R.string.press_and_hold_the_button_to_record)
            recIndicatorView.visibility = View.GONE
            cancelView.visibility = View.GONE
            playView.visibility = View.GONE
            titleView.visibility = View.GONE
            fabView.isEnabled = true
            fabView.setImageResource(R.drawable.ic_keyboard_voice_black_24dp)
            // Hold-to-record is only wired in this state. The later states replace this listener
            // so that taps reach their click listener instead.
            fabView.setOnTouchListener { _, event -> touchToRecord(event) }
        }
    }

    // Press starts recording; any event other than press or move stops it.
    private fun touchToRecord(event: MotionEvent): Boolean {
        when {
            event.action == MotionEvent.ACTION_DOWN -> startRecording()
            event.action != MotionEvent.ACTION_MOVE -> stopRecording()
        }
        // Every event is consumed, so no click is delivered while hold-to-record is active.
        return true
    }

    fun startRecording() {
        vibrate()
        viewModel?.startRecording()
        // Resetting the base to now makes the chronometer count from zero for each new take.
        requireView().timerView.base = SystemClock.elapsedRealtime()
        requireView().timerView.start()
        // The sheet cannot be dismissed while the button is held, so a recording cannot be left
        // running without stopRecording.
        isCancelable = false
    }

    fun stopRecording() {
        vibrate()
        viewModel?.stopRecording()
        requireView().timerView?.stop()
        isCancelable = true
    }

    fun recording(maxAmplitude: Int) {
        requireView().apply {
            recIndicatorView.visibility = View.VISIBLE
            if (maxAmplitude != 0) {
                // Maps amplitude 0..32767 to a scale of 0.9..1.9. For example, 16383 gives about
                // 0.5 + 0.9 = 1.4. A zero reading keeps the previous scale.
                val scale = maxAmplitude.toFloat() / MAX_AMPLITUDE + 0.9f
                recIndicatorView.scaleX = scale
                recIndicatorView.scaleY = scale
            }
        }
    }

    private fun afterRecording(fileName: String, time: Long) {
        requireView().apply {
            timerView.stop()
            // Back-dating the base by time ms makes the stopped chronometer show the recorded
            // length. For example, 5000 shows 00:05.
            timerView.base = SystemClock.elapsedRealtime() - time
            recIndicatorView.visibility = View.GONE
            cancelView.visibility = View.VISIBLE
            playView.visibility = View.VISIBLE
            titleView.visibility = View.VISIBLE
            titleView.setText("${arguments?.getString(TITLE)}: $fileName")
            playView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp)
            fabView.setImageResource(R.drawable.ic_check_vec)
            // Returning false leaves touches unconsumed, so the click listener below handles the
            // confirm tap.
            fabView.setOnTouchListener { _, _ -> false }
            fabView.setOnClickListener {
                viewModel?.complete(getForm(), getFieldId())
            }
        }
    }

    fun playing(fileName: String, time: Long, duration: Long) {
        requireView().apply {
            // When the position equals the duration, playback is starting over, so the timer
            // restarts at zero. Otherwise it resumes from time.
            timerView.base = SystemClock.elapsedRealtime() - if (time == duration) 0L else time
            timerView.start()
            recIndicatorView.visibility = View.GONE
            cancelView.visibility = View.VISIBLE
            playView.visibility = View.VISIBLE
            titleView.visibility = View.VISIBLE
            titleView.setText("${arguments?.getString(TITLE)}: $fileName")
            playView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp)
            fabView.setImageResource(R.drawable.ic_check_vec)
            fabView.setOnTouchListener { _, _ -> false }
            fabView.setOnClickListener {
                viewModel?.complete(getForm(), getFieldId())
            }
        }
    }

    // The cast fails if no fragment is tagged "form" or if that fragment is not a FormFragment.
    private fun getForm() = (fragmentManager?.findFragmentByTag("form") as FormFragment)

    private fun vibrate() {
        val service = (activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (Build.VERSION.SDK_INT >= 26) {
            // A 50 ms pulse at amplitude 50 on the 1..255 scale. Older APIs accept only a
            // duration.
            service.vibrate(VibrationEffect.createOneShot(50, 50))
        } else {
            service.vibrate(50)
        }
    }

    // Returns 0 when arguments are missing, which matches the default in newInstance.
    private fun getFieldId() = arguments?.getInt(FIELD_ID_KEY) ?: 0
}
