/*
 * Supplies a TLS client certificate from the Android KeyChain. It always offers the single alias
 * given at construction and offers nothing on the server side. The certificate chain and private
 * key are looked up through the context that RunningApp stores. newArray builds the key manager
 * array used to set up the TLS context.
 */
package com.fenmemex.mobilecore.client;

import android.security.KeyChain;
import android.security.KeyChainException;

import com.fenmemex.mobilecore.RunningApp;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509ExtendedKeyManager;

public class ClientKeyManager extends X509ExtendedKeyManager {
    private String alias;

    public ClientKeyManager(String alias) {
        this.alias = alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    /**
     * Looks up the alias passed in, not the field. A failed lookup returns an empty chain instead
     * of throwing.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] certChain;
        try {
            // KeyChain lookups can block, so this must not run on the main thread.
            // RunningApp.getContext() must already be set.
            certChain = KeyChain.getCertificateChain(RunningApp.getContext(), alias);
        } catch (KeyChainException | InterruptedException e) {
            e.printStackTrace();
            certChain = new X509Certificate[0];
        }
        return certChain;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key;
        try {
            key = KeyChain.getPrivateKey(RunningApp.getContext(), alias);
        } catch (KeyChainException | InterruptedException e) {
            e.printStackTrace();
            // A failed lookup yields a null key, so the handshake goes ahead without a usable
            // client key.
            key = null;
        }
        return key;
    }

    public static KeyManager[] newArray(String alias) {
        KeyManager[] keyManagers;
        if (alias != null) {
            keyManagers = new KeyManager[]{new ClientKeyManager(alias)};
        } else {
            // A null array given to SSLContext.init means the platform's default key managers are
            // used, so no client certificate is configured.
            keyManagers = null;
        }
        return keyManagers;
    }
}
