/*
 * Builds a TLS SSLContext whose key managers and trust managers both come from the KeyStore held
 * by the injected SMXKeyStoreManager, so the server key entry and the imported trusted
 * certificates share one store. The KeyStore is fetched on each call.
 */
package com.cisco.smx.ssl;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMXSslContextFactory {
	private static Logger logger = LoggerFactory.getLogger(SMXSslContextFactory.class);
    private static final String PROTOCOL = "TLS";
    private SMXKeyStoreManager keyStoreManager = null;
    /**
     * Read once at class load; getSSLContext falls back to SunX509 when the property is unset.
     */
    private static String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
    
    public SSLContext getSSLContext() throws Exception {
        SSLContext serverContext = null;

        if (algorithm == null) {
            algorithm = "SunX509";
        }

        try {
        	KeyStore ks = keyStoreManager.getKeyStore();
    	    
            // Set up key manager factory to use our key store
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            // Requires an initialized manager; the key manager recovers keys with the store
            // password.
            kmf.init(ks, keyStoreManager.getKeyStorePassword());
            
    	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
    	    tmf.init(ks);

            // Initialize the SSLContext to work with our key managers.
            serverContext = SSLContext.getInstance(PROTOCOL);
            // A null SecureRandom makes the platform use its default source.
            serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            // Only the message is logged here; the exception itself is rethrown to the caller.
            logger.error("Failed to initialize the server-side SSLContext. " + e.getMessage());
            throw e;
        }

        return serverContext;
    }
    
    public SMXKeyStoreManager getKeyStoreManager() {
    	return keyStoreManager;
    }
    
    public void setKeyStoreManager(SMXKeyStoreManager keyStoreManager) {
    	this.keyStoreManager = keyStoreManager;
    }

}
