/*
 * Contract for saving, checking, clearing and fingerprint-unlocking a stored password;
 * FingerCallback gets either a message to show or the decrypted password, which may be null.
 */
package com.fenmemex.mobilecore.client.fingerprint

import android.content.Context

interface FingerprintInterface {
    fun canSavePassword(context: Context): Boolean
    fun savePassword(context: Context, password: String)
    fun removePassword(context: Context)
    fun isPasswordAvailable(context: Context): Boolean
    fun authenticate(context: Context, callback: FingerCallback)
    fun cancelAuthenticate()

    interface FingerCallback {
        fun fail(msg : CharSequence)
        fun success(password: String?)
    }
}
