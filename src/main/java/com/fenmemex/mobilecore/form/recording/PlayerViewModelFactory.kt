/*
 * Builds a PlayerViewModel for the given URL whatever modelClass asks for. The unchecked cast only
 * holds when PlayerViewModel is requested.
 */
package com.fenmemex.mobilecore.form.recording

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PlayerViewModelFactory(private val url: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PlayerViewModel(url) as T
    }
}
