/*
 * Paused or stopped player state with a fixed duration and position.
 */
package com.fenmemex.mobilecore.form.recording

data class Pause(val duration: Long, val currentTime: Long): PlayerState()
