package com.fenmemex.mobilecore.form.recording

/**
 * Published repeatedly while recording; maxAmplitude is the loudest level since the last reading
 * (0 when nothing was read yet).
 */
data class Recording(val maxAmplitude: Int) : RecorderState()
