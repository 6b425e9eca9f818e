/*
 * Defines the closed set of states that RecorderDialog.updateUI renders.
 */
package com.fenmemex.mobilecore.form.recording

sealed class RecorderState
