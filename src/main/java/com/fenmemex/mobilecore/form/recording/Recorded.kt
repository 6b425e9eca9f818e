/*
 * Recorder state holding a file name and a fixed time value.
 */
package com.fenmemex.mobilecore.form.recording

data class Recorded(val fileName: String, val currentTime : Long) : RecorderState()
