/*
 * Keeps an RSA key pair under one alias in the Android Keystore and uses it to encrypt a password
 * with the public key and decrypt it with a fingerprint-gated private key. encode creates the key
 * if needed and returns Base64 ciphertext without any scan. getCryptoObject and authenticate hand
 * a decrypt-mode cipher to FingerprintManagerCompat, and decode runs with the cipher the scan
 * unlocked. Every alias lookup and delete uses the one KeyStore loaded at construction, and a key
 * found invalid is deleted so that a later call regenerates it.
 */
package com.fenmemex.mobilecore.client.fingerprint

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 *  Handles the actual encode, decode and init of Keystore and Crypto elements.
 */

class FingerprintCrypto {

    private val sKeyStore = initKeyStore()

    /**
     * Init Cipher object for decode or encode depending if it's for scan (@Cipher.DECRYPT_MODE) or to save a new pass (@Cipher.ENCRYPT_MODE)
     */
    private fun initCipher(mode: Int): Cipher? {
        try {
            sKeyStore?.load(null)
            return when (mode) {
                // Any mode other than encrypt or decrypt yields null.
                Cipher.ENCRYPT_MODE -> initEncodeCipher(mode)
                Cipher.DECRYPT_MODE -> initDecodeCipher(mode)
                else -> null
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // A key invalidated, for example after the enrolled fingerprints change, is removed
            // and null is returned. The next isKeyReady call then finds no alias and generates a
            // fresh pair, so text encrypted with the old key no longer decrypts.
            deleteInvalidKey()
            Log.e(TAG, "initCipher", e)
        } catch (e: UnrecoverableKeyException) {
            deleteInvalidKey()
            Log.e(TAG, "initCipher", e)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "initCipher", e)
        } catch (e: IOException) {
            Log.e(TAG, "initCipher", e)
        }
        return null
    }

    private fun initEncodeCipher(mode: Int) : Cipher? {
        val certificate = getCertificate()
        val publicKey = certificate?.publicKey
        // The public key is rebuilt from its X.509 encoding, so encryption runs without a scan;
        // the user-authentication requirement applies to private-key use.
        val publicKeySpec = X509EncodedKeySpec(publicKey?.encoded)
        val keyFactory = KeyFactory.getInstance(publicKey?.algorithm)
        val encryptedKey = keyFactory.generatePublic(publicKeySpec)
        // OAEP with SHA-256 as the main digest and SHA-1 for MGF1, set explicitly for encryption.
        val spec = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        // Resolves to the companion's no-argument initCipher, not to the mode-taking one above.
        val cipher  = initCipher()
        cipher?.init(mode, encryptedKey, spec)
        return cipher
    }

    private fun getCertificate(): Certificate? {
        var certificate = sKeyStore?.getCertificate(KEY_ALIAS)
        if (certificate == null) {
            // A missing entry is generated on demand and looked up again; the result stays null if
            // generation failed.
            generateNewKey()
            certificate = sKeyStore?.getCertificate(KEY_ALIAS)
        }
        return certificate
    }

    private fun initDecodeCipher(mode: Int) : Cipher? {
        // The safe cast yields null when the entry is absent or is not a PrivateKey.
        val key = sKeyStore?.getKey(KEY_ALIAS, null) as? PrivateKey
        val cipher = initCipher()
        cipher?.init(mode, key)
        return cipher
    }

    fun deleteInvalidKey() {
        try {
            sKeyStore?.deleteEntry(KEY_ALIAS)
        } catch (e: KeyStoreException) {
            Log.e(TAG, "deleteInvalidKey", e)
            // If the delete fails, a new pair generated under the same alias replaces the entry.
            generateNewKey()
        }
    }

    private fun isKeyReady(): Boolean {
        try {
            // Ready when the alias exists or a new pair was just generated; a keystore error
            // counts as not ready.
            if (sKeyStore?.containsAlias(KEY_ALIAS) != true) {
                if (!generateNewKey()) {
                    return false
                }
            }
            return true
        } catch (e: KeyStoreException) {
            Log.e(TAG, "isKeyReady", e)
        }
        return false
    }

    /**
     * Generate a new key and store it in KeyStore
     */
    fun generateNewKey() : Boolean{
        initKeyPairGenerator()?.let {
            try {
                // Each run block returns the builder from its setter, so the chain keeps building
                // one spec.
                val builder = KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .run {
                            setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        }
                        .run {
                            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        }.run {
                                    // Private-key use then needs a scan, and generation fails
                                    // without a secure lock screen, which checkSensorReady checks
                                    // for.
                                    setUserAuthenticationRequired(true)
                                }

                it.initialize(builder.build())

                it.generateKeyPair()
                return true
            } catch (e: GeneralSecurityException) {
                Log.e(TAG, "generateNewKey", e)
            } catch (e: ProviderException) {
                Log.e(TAG, "generateNewKey", e)
            }
        }
        return false
    }

    fun initKeyPairGenerator() : KeyPairGenerator?{
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
    }

    /**
     * Encode the password using a generated key into fingerprint
     */
    fun encode(inputString: String): String? {
        return try {
            if (isKeyReady()) {
                val cipherEncrypter = initCipher(Cipher.ENCRYPT_MODE)
                // Bytes are UTF-8. With the default 2048-bit key, SHA-256 OAEP takes at most 256 −
                // 2·32 − 2 = 190 bytes; longer input fails in doFinal and gives null.
                val cipherText = cipherEncrypter?.doFinal(inputString.toByteArray())
                return Base64.encodeToString(cipherText, Base64.NO_WRAP)
            }
            null
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
            null
        } catch (e: BadPaddingException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decode the password using a generated key from fingerprint
     */
    fun decode(encodedString: String, cipherDecrypter: Cipher): String? {

        try {
            // A wrong key or altered text ends in BadPaddingException and a null result.
            val decodedString = cipherDecrypter.doFinal(Base64.decode(encodedString, Base64.NO_WRAP))
            return String(decodedString)
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        }

        return null
    }

    fun getCryptoObject() : FingerprintManagerCompat.CryptoObject? {
        return if (isKeyReady()) {
            // Null when the key is not ready or the decrypt cipher could not be set up.
            initCipher(Cipher.DECRYPT_MODE)?.let {
                FingerprintManagerCompat.CryptoObject(it)
            }
        } else null
    }

    fun authenticate(context: Context, callback: FingerprintHelper.AuthCallback) {
        val fingerprintManagerCompat = FingerprintManagerCompat.from(context)
        // A null crypto object is passed on as is, so the success callback then sees no cipher.
        fingerprintManagerCompat.authenticate(getCryptoObject(), 0, callback.cancellationSignal, callback, null)
    }

    companion object {
        private const val TAG = "Finger"
        private const val KEY_ALIAS = "finger_key"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"

        private fun initKeyStore(): KeyStore? {
            var keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            // AndroidKeyStore takes no stream or password, and load(null) must run before any
            // entry is read.
            keyStore?.load(null)
            return keyStore
        }

        fun initCipher(): Cipher? {
            return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        }
    }
}
