/*
 * A stateless RecorderState singleton, with one shared instance everywhere.
 */
package com.fenmemex.mobilecore.form.recording

object NoPermission : RecorderState()
