/*
 * Builds a TLS socket factory that presents a client certificate from a keystore named by the
 * standard javax.net.ssl system properties. The constructor loads the keystore, wraps it in a
 * PolarX509KeyManager, starts a TLS SSLContext with it, and stores the resulting factory in the
 * inherited factory field.
 */
package com.aliyun.polardb2.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public class PolarSSLSocketFactory extends WrappedFactory
{
    public PolarSSLSocketFactory(String arg) throws GeneralSecurityException
    {
        // When keyStoreType is unset, the JVM default type from KeyStore.getDefaultType() is used.
        String clientkeyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        String clientkeyStorePath = System.getProperty("javax.net.ssl.keyStore");
        String clientkeyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
        String sslDebug = System.getProperty("javax.net.debug");

        // Matches on prefix, so a value such as "ssl:handshake" or "all" turns on the progress
        // messages.
        boolean debug = sslDebug != null && (sslDebug.startsWith("all") || sslDebug.startsWith("ssl"));

        if (debug)
        {
            System.out.println("Creating PolarSSLSocketFactory...");
            // Only whether a password is set gets printed, never the password itself.
            System.out.println("Using client keystore " + clientkeyStorePath + " of type " + clientkeyStoreType
                    + ", password:  " + (clientkeyStorePass == null ? "null" : "********"));
        }

        KeyStore keyStore = KeyStore.getInstance(clientkeyStoreType);
        try (FileInputStream is = new FileInputStream(clientkeyStorePath))
        {
            keyStore.load(is, clientkeyStorePass.toCharArray());
        }
        catch (CertificateException | IOException | NoSuchAlgorithmException ex)
        {
            // Wrapping these checked load failures keeps GeneralSecurityException as the only
            // exception the constructor declares.
            throw new GeneralSecurityException(ex);
        }

        SSLContext edbplusSSLContext = SSLContext.getInstance("TLS");
        KeyManager keyManager = new PolarX509KeyManager(keyStore, clientkeyStorePass.toCharArray());
        // Null trust managers and a null random source make SSLContext use its defaults, so only
        // the client key side is customised.
        edbplusSSLContext.init(new KeyManager[]
	{keyManager}, null, null);
        factory = edbplusSSLContext.getSocketFactory();

        if (debug)
        {
            System.out.println("PolarSSLSocketFactory creation is successful.");
        }
    }
}
