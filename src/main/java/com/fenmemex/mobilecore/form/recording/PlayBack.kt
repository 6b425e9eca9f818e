/*
 * Playing state whose currentTime is a function, so observers read the live position.
 */
package com.fenmemex.mobilecore.form.recording

data class PlayBack(val duration: Long, val currentTime: () -> Long): PlayerState()
