/*
 * A bottom sheet that plays one audio file, showing its title, a play/pause button, a stop button
 * and a chronometer. newInstance stores the URL and title in the arguments. onCreate builds a
 * PlayerViewModel for that URL through PlayerViewModelFactory and sends each playerState change to
 * updateUI. Button clicks go to the view model, and the state it emits back switches the
 * chronometer and the button icon between playing and paused.
 */
package com.fenmemex.mobilecore.form.recording

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.observe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class AudioPlayerDialog : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(url: String, title: String): AudioPlayerDialog {
            return AudioPlayerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TITLE, title)
                }
            }
        }
    }

    private var viewModel: PlayerViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no URL argument, viewModel stays null and both buttons do nothing.
        arguments?.getString(ARG_URL)?.also { url ->
            val factory = PlayerViewModelFactory(url)
            viewModel = ViewModelProvider(this, factory).get(PlayerViewModel::class.java).apply {
                observe(playerState, ::updateUI)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_player_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title comes from the arguments, so a missing title shows empty text.
        requireView().findViewById<TextView>(R.id.titleView).text = arguments?.getString(ARG_TITLE)
        requireView().findViewById<FloatingActionButton>(R.id.fabView).setOnClickListener {
            viewModel?.playOrPause()
        }
        requireView().findViewById<ImageView>(R.id.stopView).setOnClickListener {
            viewModel?.stop()
        }
    }

    private fun updateUI(state: PlayerState?) {
        when(state) {
            is PlayBack -> playing(state.currentTime().toLong(), state.duration)
            is Pause -> paused(state.currentTime, state.duration)
            null -> {}
        }
    }

    private fun playing(currentTime: Long, duration: Long) {
        // The chronometer's %s shows elapsed time, so this displays, for example, "00:05 / 01:00".
        requireView().findViewById<Chronometer>(R.id.timerView).format = "%s / ${format(duration)}"
        // A Chronometer shows elapsedRealtime minus base, so subtracting currentTime makes it
        // resume from the current position. When the position equals the duration (playback
        // finished), it counts from zero again.
        requireView().findViewById<Chronometer>(R.id.timerView).base = SystemClock.elapsedRealtime() - (if (currentTime == duration) 0L else currentTime)
        requireView().findViewById<Chronometer>(R.id.timerView).start()
        requireView().findViewById<FloatingActionButton>(R.id.fabView).setImageResource(R.drawable.ic_pause_white_24dp)
    }

    private fun paused(currentTime: Long, duration: Long) {
        requireView().findViewById<Chronometer>(R.id.timerView).stop()
        requireView().findViewById<Chronometer>(R.id.timerView).format = "%s / ${format(duration)}"
        // The same base arithmetic is used as when playing, but the chronometer is stopped, so it
        // holds the paused position.
        requireView().findViewById<Chronometer>(R.id.timerView).base = SystemClock.elapsedRealtime() - (if (currentTime == duration) 0L else currentTime)
        requireView().findViewById<FloatingActionButton>(R.id.fabView).setImageResource(R.drawable.ic_play_arrow_white_24dp)
    }

    private fun format(time: Long): String {
        // Using the UTC zone makes the millisecond count format as a plain duration. For example,
        // 75000 ms gives "01:15".
        return SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))
    }
}
