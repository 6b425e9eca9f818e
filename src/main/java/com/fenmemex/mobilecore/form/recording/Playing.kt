/*
 * Recorder state for playing a named file, with the position read on demand.
 */
package com.fenmemex.mobilecore.form.recording

data class Playing(val fileName: String, val duration: Long, val currentTime: () -> Long): RecorderState()
