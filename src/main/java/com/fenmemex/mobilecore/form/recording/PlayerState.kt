/*
 * Sealed root of the player states; Pause and PlayBack extend it.
 */
package com.fenmemex.mobilecore.form.recording

sealed class PlayerState
