/*
 * Wraps the first X509KeyManager that the default KeyManagerFactory builds from the given keystore
 * and password, and passes every X509KeyManager call to it unchanged. A keystore or password that
 * cannot be read makes the constructor throw PolarSSLError, so the failure shows when the manager
 * is made.
 */
package com.aliyun.polardb2.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The client's X509 key manager over a keystore: it offers the keystore's key and certificate
 * chain to the server.
 */
public class PolarX509KeyManager implements X509KeyManager
{
    private X509KeyManager keyManager;

    public PolarX509KeyManager(KeyStore keyStore, char[] password)
    {
        try
        {
            // The default algorithm comes from the platform's security settings, so the kind of
            // key manager follows the running JVM's configuration.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            for (KeyManager km : kmf.getKeyManagers())
            {
                if (km instanceof X509KeyManager)
                {
                    keyManager = (X509KeyManager) km;
                    // This return is the only way out without error; a factory that yields no
                    // X509KeyManager falls through to the throw below.
                    return;
                }
            }
        }
        catch (GeneralSecurityException ex)
        {
            // The cause is passed on so the underlying security error stays available to the
            // caller.
            throw new PolarSSLError("Unable to read the client keystore: " + ex.getMessage(), ex);
        }
        throw new PolarSSLError("No X509 key manager for the client keystore.");
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    /**
     * The constructor either sets keyManager or throws, so it is never null in these forwarding
     * methods.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager.getPrivateKey(alias);
    }
}
