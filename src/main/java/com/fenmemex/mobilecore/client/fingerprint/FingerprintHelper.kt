/*
 * Stores the encrypted password in default shared preferences and runs the fingerprint scan that
 * unlocks it. savePassword encrypts through FingerprintCrypto and sets the use flag. authenticate
 * creates a fresh CancellationSignal and AuthCallback and starts the scan; on success, the
 * callback decrypts the stored text with the cipher the scan returned. The latest AuthCallback is
 * kept so cancel stops the scan in progress. Companion functions check sensor readiness and read,
 * test or clear the stored value without an instance.
 */
package com.fenmemex.mobilecore.client.fingerprint

import android.app.KeyguardManager
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.makeSnackBar
import kotlin.jvm.JvmStatic

class FingerprintHelper {

    private val crypto = FingerprintCrypto()
    private var authCallback : AuthCallback? = null

    fun savePassword(context: Context, password: String) {
        // If encode returns null, putString with null removes the entry, so the flag is true while
        // isPasswordSaved reports false.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(USE_FINGER_KEY, true)
                .putString(FINGER_PASS_KEY, crypto.encode(password))
                .apply()
    }

    fun authenticate(context: Context, callback: FingerprintInterface.FingerCallback) {
        val cancellationSignal = CancellationSignal()
        Log.d(TAG, "authenticate in $cancellationSignal")
        // Replaces any earlier callback, so cancel reaches only the most recent attempt's signal.
        authCallback = AuthCallback(context, callback, cancellationSignal)
        crypto.authenticate(context, authCallback!!)
    }

    fun cancel() {
        authCallback?.cancel()
    }

    /**
     * Inner so that it can decrypt with the outer helper's crypto instance.
     */
    inner class AuthCallback(val context: Context,
                             val callback: FingerprintInterface.FingerCallback,
                             val cancellationSignal: CancellationSignal = CancellationSignal()) : FingerprintManagerCompat.AuthenticationCallback() {

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
            Log.d(TAG, "on error (isCanceled = ${cancellationSignal.isCanceled}) in $cancellationSignal")
            // Canceling through the signal makes the framework report an error. It is dropped here
            // so the caller's own cancel is not reported as a failure.
            if (!cancellationSignal.isCanceled) {
                callback.fail(errString)
            }
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
            // Hints such as a partial scan also reach the caller through fail, while the scan goes
            // on.
            callback.fail(helpString)
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            Log.d(TAG, "onAuthenticationSucceeded in$cancellationSignal")
            // Null when getCryptoObject returned null and the scan ran without a crypto object.
            val cipher = result?.cryptoObject?.cipher
            if (cipher != null) {
                // decode returns null on a bad cipher or ciphertext, and success then receives
                // null.
                val pass = crypto.decode(getEncodedPassword(context), cipher)
                callback.success(pass)
            } else {
                callback.fail(context.getString(R.string.fingerprint_unavailable))
            }
        }

        override fun onAuthenticationFailed() {
            // An unrecognized finger; the framework keeps listening, so fail may come several
            // times per attempt.
            callback.fail(context.getString(R.string.fingerprint_error))
        }

        fun cancel() {
            Log.d(TAG, "cancel in $cancellationSignal")
            cancellationSignal.cancel()
        }
    }

    companion object {
        private const val TAG = "Finger"
        const val USE_FINGER_KEY = "use_fingerprint"
        const val FINGER_PASS_KEY = "fingerprint_pass"

        @JvmStatic
        fun canSavePassword(context: Context): Boolean {
            return FingerprintHelper.checkSensorReady(context)
        }

        @JvmStatic
        fun isFingerprintCompatible(context: Context) : Boolean {
            val manager = FingerprintManagerCompat.from(context)
            return manager.isHardwareDetected
        }

        @JvmStatic
        fun isPasswordAvailable(context: Context) : Boolean {
            return FingerprintHelper.canSavePassword(context) && isPasswordSaved(context)
        }

        fun isPasswordSaved(context: Context) : Boolean {
            // A missing entry reads back as getEncodedPassword's default and counts as not saved.
            return getEncodedPassword(context) != ""
        }

        private fun getEncodedPassword(context: Context) : String {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(FINGER_PASS_KEY, "")!!
        }

        fun checkSensorReady(context: Context) : Boolean {
            val manager = FingerprintManagerCompat.from(context)
            if (manager.isHardwareDetected && manager.hasEnrolledFingerprints()) {
                // A secure lock screen is also needed, since keys requiring user authentication
                // cannot be created without one.
                return context.keyguardManager.isKeyguardSecure
            }
            return false
        }

        val Context.keyguardManager: KeyguardManager
            get() = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        @JvmStatic
        fun showSnackBar(view: View) {
            view.makeSnackBar(R.string.fingerprint_next_time_msg).setAction(R.string.fingerprint_disable, View.OnClickListener {
                // The action turns fingerprint login off by clearing the flag and the stored text;
                // the keystore key stays.
                removePassword(view.context)
            }).show()
        }

        fun removePassword(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(USE_FINGER_KEY, false)
                    .remove(FINGER_PASS_KEY)
                    .apply()
        }
    }
}
