/*
 * TEST-SIDE STAND-IN, not part of the app: a JCA provider named "AndroidKeyStore" that takes the place of the
 * device's (hardware-backed) Android key store, which neither the JVM nor Robolectric provides. It keeps key
 * pairs in memory and offers only what the fingerprint login asks of it: the key store, an RSA key pair
 * generator (Android's KeyGenParameterSpec gives the alias; its purposes and the user-authentication
 * requirement are not enforced), and the RSA/OAEP cipher for its private keys, with the device's default of
 * MGF1 with SHA-1, handed on to the JDK's cipher.
 */
package com.fenmemex.sbmmobile;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class StandInAndroidKeyStore extends Provider {

    /**
     * Security finds the provider by this name, and it is also the key store type the app asks
     * for, so KeyStore.getInstance with this name reaches Store.
     */
    static final String NAME = "AndroidKeyStore";
    /**
     * Static and shared by every Store, Generator and Oaep instance, so a pair made through one
     * KeyPairGenerator is found by a KeyStore obtained later; uninstall empties it.
     */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private StandInAndroidKeyStore() {
        super(NAME, "1.0", "test stand-in for the device key store");
        // Each put maps a service to a class name that the JCA instantiates by reflection, which
        // is why the SPI classes are public static with no-argument constructors; for example
        // KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") yields a Generator.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        // Only this exact transformation string is registered; asking this provider for any other
        // padding finds no service.
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", Oaep.class.getName());
    }

    /** Registers a fresh, empty stand-in (after the JVM's own providers, as the device lists it apart). */
    public static void install() {
        // Removing first keeps a second install from being ignored, since Security.addProvider
        // returns -1 and adds nothing when a provider of that name is already installed; it also
        // starts the new one with an empty KEYS.
        uninstall();
        Security.addProvider(new StandInAndroidKeyStore());
    }

    public static void uninstall() {
        // removeProvider does nothing when no provider of that name is installed, so uninstall may
        // be called before any install.
        Security.removeProvider(NAME);
        KEYS.clear();
    }

    /** A private key that stays in the store: no key material leaves it, so only the store's cipher takes it. */
    private static final class KeptKey implements PrivateKey {
        /**
         * The JDK private key itself; only Oaep.unwrap reads it back.
         */
        final PrivateKey inside;
        KeptKey(PrivateKey inside) { this.inside = inside; }
        @Override public String getAlgorithm() { return inside.getAlgorithm(); }
        /**
         * A null format and null encoding mean no key material can be exported through this
         * object.
         */
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            // A new wrapper on each call; the password is ignored, and an unknown alias gives
            // null, the same as KeyStore.getKey for a missing entry.
            return pair == null ? null : new KeptKey(pair.getPrivate());
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            if (pair == null) return null;
            PublicKey key = pair.getPublic();
            // Built anew on each call from the stored public key; a caller reaches that key
            // through getPublicKey, and getEncoded returns the key's own encoding.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return key.getEncoded(); }
                @Override public void verify(PublicKey k) { }
                @Override public void verify(PublicKey k, String p) { }
                @Override public String toString() { return "stand-in certificate of " + alias; }
                @Override public PublicKey getPublicKey() { return key; }
            };
        }
        /**
         * The date is the time of this call, not the time the pair was generated.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        /**
         * Entries arise only through Generator; any attempt to set an entry from outside ends in
         * KeyStoreException.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws KeyStoreException { throw new KeyStoreException("not offered"); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) throws KeyStoreException { throw new KeyStoreException("not offered"); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException { throw new KeyStoreException("not offered"); }
        /**
         * Removing an alias that is not present changes nothing.
         */
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        /**
         * Every entry is a key entry, so no alias is a certificate entry and no certificate maps
         * back to an alias.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Loading does nothing, so the usual load(null) before first use succeeds; the contents
         * always come from KEYS whatever stream is passed.
         */
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        /**
         * Size used when neither initialize call sets one.
         */
        private int bits = 2048;

        @Override public void initialize(int keysize, SecureRandom random) { bits = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A size that is not positive, which is how the spec reports an unset size, leaves the
            // earlier value in place.
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
        }

        @Override public KeyPair generateKeyPair() {
            // The alias comes only from initialize with a KeyGenParameterSpec; initialize with a
            // plain key size alone leaves it null.
            if (alias == null) throw new IllegalStateException("no alias");
            try {
                // Naming SunRsaSign keeps the lookup from resolving to this provider's own
                // KeyPairGenerator.RSA.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(bits);
                KeyPair pair = rsa.generateKeyPair();
                // The map keeps the real private key; generating again under the same alias
                // replaces the earlier pair.
                KEYS.put(alias, pair);
                // The caller gets the public key as it is and the private key wrapped, the same
                // form Store.engineGetKey returns.
                return new KeyPair(pair.getPublic(), new KeptKey(pair.getPrivate()));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA/OAEP with SHA-256; without parameters MGF1 uses SHA-1, as the device's key store does. */
    public static final class Oaep extends CipherSpi {
        private final Cipher jdk;

        public Oaep() throws GeneralSecurityException {
            // Taken from SunJCE by name; which digests OAEP uses is set at init by the parameter
            // spec.
            jdk = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        }

        private static Key unwrap(Key key) throws InvalidKeyException {
            // Any other key, a plain public key included, is refused here.
            if (!(key instanceof KeptKey)) throw new InvalidKeyException("not a key of this store");
            return ((KeptKey) key).inside;
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                // The cast selects the AlgorithmParameterSpec overload; the null then falls
                // through to the default spec below.
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // Without parameters the default is SHA-256 for the digest, MGF1 with SHA-1 and an
            // empty label; a spec that is passed goes to the JDK cipher unchanged.
            jdk.init(mode, unwrap(key), params != null ? params
                    : new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT), random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                // AlgorithmParameters are turned into an OAEPParameterSpec, and null selects the
                // default; a failed conversion surfaces as InvalidAlgorithmParameterException.
                engineInit(mode, key, params == null ? null : params.getParameterSpec(OAEPParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        /**
         * Mode and padding are fixed by the registered transformation, so setting them has no
         * effect.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException { }
        /**
         * From here on every call is handed to the JDK cipher initialised above.
         */
        @Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return jdk.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException {
            return jdk.update(in, off, len, out, outOff);
        }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len, out, outOff);
        }
    }
}
