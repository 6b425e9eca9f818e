/*
 * Combines the platform's default X.509 trust managers with ones built from a given key store, and
 * accepts a certificate chain when any one of them accepts it. The constructor fills the list with
 * managers for the default store first, then for the supplied store. checkClientTrusted and
 * checkServerTrusted try the members in that order, return on the first success and otherwise
 * rethrow the first CertificateException. getAcceptedIssuers joins every member's issuers, and
 * getTrustManagers(KeyStore) wraps a single instance in the TrustManager array form.
 */
package com.fenmemex.mobilecore.client;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CombinedX509TrustManager implements X509TrustManager {

    /**
     * Filled only by the constructor, defaults first; both check methods try the members in this
     * order.
     */
    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    CombinedX509TrustManager(KeyStore keystore) {
        addDefaultTrustManagers();
        addTrustManagers(keystore);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        CertificateException exception = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(x509Certificates, s);
                return;
            } catch (CertificateException e) {
                // Only the first failure is kept, so the rethrown error comes from the earliest
                // member tried.
                if (exception == null) exception = e;
            }
        }
        if (exception != null) throw exception;
        // Reached only when the list is empty, because every loop pass either returns or records
        // an exception.
        throw new CertificateException("checkClientTrusted filed");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        CertificateException exception = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(x509Certificates, s);
                return;
            } catch (CertificateException e) {
                if (exception == null) exception = e;
            }
        }
        if (exception != null) throw exception;
        throw new CertificateException("checkServerTrusted filed");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> list = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers)
            Collections.addAll(list, trustManager.getAcceptedIssuers());
        return list.toArray(new X509Certificate[list.size()]);
    }

    static TrustManager[] getTrustManagers(KeyStore keystore) {
        TrustManager[] trustManagers = new TrustManager[1];
        trustManagers[0] = new CombinedX509TrustManager(keystore);
        return trustManagers;
    }

    public void addDefaultTrustManagers() {
        // A null key store makes TrustManagerFactory.init use the platform's default trust store.
        addTrustManagers(null);
    }

    private void addTrustManagers(KeyStore keystore) {
        TrustManager[] tms = getTrustManagers(TrustManagerFactory.getDefaultAlgorithm(), keystore);
        // If the factory could not be built or initialised, nothing is added and the error is only
        // logged.
        if (tms == null) return;

        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager)
                trustManagers.add((X509TrustManager) tm);
            else
                Log.e("addTrustManagers", tm + " is not X509TrustManager");
        }
    }

    private static TrustManager[] getTrustManagers(String algorithm, KeyStore keystore) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keystore);
            return tmf.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.e("getTrustManagers", "exception", e);
            return null;
        }
    }
}
