/*
 * Argument keys under which AudioPlayerDialog.newInstance stores the URL and title.
 */
@file:JvmName("AudioPlayerDialogKt")

package com.fenmemex.mobilecore.form.recording

const val ARG_URL = "file_url"

const val ARG_TITLE = "title"
