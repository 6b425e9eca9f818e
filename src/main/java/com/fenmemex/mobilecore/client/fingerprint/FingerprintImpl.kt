/*
 * Implements FingerprintInterface by delegating to FingerprintHelper. Checks and preference edits
 * go to its companion functions, while saving and scanning use one lazily created helper instance.
 * Keeping that single instance lets cancelAuthenticate reach the callback that the last
 * authenticate call registered.
 */
package com.fenmemex.mobilecore.client.fingerprint

import android.content.Context

class FingerprintImpl : FingerprintInterface {

    private var fingerprintHelper: FingerprintHelper? = null

    private fun lazyHelper() : FingerprintHelper {
        if (fingerprintHelper == null) {
            fingerprintHelper = FingerprintHelper()
        }

        return fingerprintHelper!!
    }

    override fun canSavePassword(context: Context) : Boolean {
        return FingerprintHelper.canSavePassword(context)
    }

    override fun savePassword(context: Context, password: String) {
        lazyHelper().savePassword(context, password)
    }

    override fun removePassword(context: Context) {
        FingerprintHelper.removePassword(context)
    }

    override fun isPasswordAvailable(context: Context) : Boolean {
        return FingerprintHelper.isPasswordAvailable(context)
    }

    override fun authenticate(context: Context, callback: FingerprintInterface.FingerCallback) {
        lazyHelper().authenticate(context, callback)
    }

    override fun cancelAuthenticate() {
        // Does nothing if no scan was ever started, because the helper is then still null.
        fingerprintHelper?.cancel()
    }
}
