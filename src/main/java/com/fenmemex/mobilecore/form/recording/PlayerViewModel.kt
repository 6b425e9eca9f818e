/*
 * Runs an AudioPlayerInterface for one URL and publishes its state as LiveData. The first read of
 * playerState starts playback, and playOrPause toggles it. Stop resets to a Pause at position 0,
 * and clearing the view model releases the player.
 */
package com.fenmemex.mobilecore.form.recording

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PlayerViewModel(url: String) : ViewModel() {

    val state = MutableLiveData<PlayerState>()
    val playerState : LiveData<PlayerState>
        get() {
            // Playback starts only on a read made before any state has been set.
            return state.also {
                if (it.value == null) {
                    play()
                }
            }
        }

    /**
     * The callback's second argument becomes the Pause duration, with the position reset to 0.
     */
    var player : AudioPlayerInterface = AudioPlayer(url) { _, i ->
            state.value = Pause(i, 0)
    }

    private fun play() {
        player.run {
            play {
                state.value = PlayBack(duration(), { currentPosition() })
            }
        }
    }

    public fun playOrPause() {
        if (player.isPlaying()) {
            player.pause()
            state.value = Pause(player.duration(), player.currentPosition())
        } else {
            play()
        }
    }

    fun stop() {
        player.stop()
        state.value = Pause(player.duration(), 0)
    }

    override fun onCleared() {
        super.onCleared()
        player.release()
    }
}
