/*
 * Recording contract that AudioRecorder implements with MediaRecorder.
 */
package com.fenmemex.mobilecore.form.recording

interface AudioRecorderInterface {

    fun start(filePath: String)

    fun stop()

    fun release()

    fun getMaxAmplitude(): Int

}
