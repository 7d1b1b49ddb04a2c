package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Http related utils
 */
@Component
public class HttpUtils {

    private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    private static final String HTTPS = "https://";

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Downloads file from source URL and copy it to the destination path
     * @param source The source URL
     * @param destination The destination path
     * @param param The Repository params
     * @param timeoutSeconds Timeout in seconds
     * @throws IOException In case of any exception this is thrown to callers
     */
    public void downloadFile(final String source, final String destination,
            final RepositoryParam param, int timeoutSeconds)
                    throws UnrecoverableKeyException, KeyManagementException, CertificateException,
    NoSuchAlgorithmException, KeyStoreException, IOException {
        // The response is left open here; writeResponse closes its body, so the connection is
        // released on every path, including a non-successful status.
        Response response = null;
        if(isTLS(source)) {
            response = downloadOverTls(source, param, timeoutSeconds);
        } else {
            response = downloadOverHttp(source, timeoutSeconds);
        }
        writeResponse(response, destination);
    }

    /**
     * Store the http response to the destination
     * @param response Http response
     * @param destination Destination path
     * @throws IOException In case of file I/O issues
     */
    private void writeResponse(Response response, String destination) throws IOException {
        // A non-2xx status writes nothing and raises an IOException to the caller.
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                File file = new File(destination);
                // createNewFile returns false when the destination already exists, so an existing
                // file is never overwritten and the call fails with IOException instead.
                if (file.createNewFile() && file.setWritable(true)) {
                    try (FileOutputStream output = new FileOutputStream(file);
                            InputStream input = body.byteStream()) {
                        IOUtils.copy(input, output);
                    }
                } else {
                    logger.error("Unable to create file with write permissions");
                    throw new IOException("Unable to create file with write permissions");
                }
            } else {
                throw new IOException("Download failed with HTTP status " + response.code());
            }
        }
    }

    /**
     * Returns true if the source url is https
     * @param url URL
     * @return True if the URL is https else false
     */
    private boolean isTLS(String url) {
        return url.startsWith(HTTPS);
    }

    /**
     * Downloads the file using https protocol and returns the response
     * @param url Source URL
     * @param param Repository param
     * @return The http response
     * @throws UnrecoverableKeyException If the key in the keystore cannot be found
     * @throws CertificateException In case of any certificate errors
     * @throws NoSuchAlgorithmException In case cryptographic algorithm is not available
     * @throws KeyStoreException in case of Keystore is not initialized or not found
     * @throws IOException If the certificate store cannot be read
     * @throws KeyManagementException If key data is invalid or inconsistent
     */
    private Response downloadOverTls(String url, final RepositoryParam param, int timeoutSeconds)
            throws UnrecoverableKeyException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        // Read the certificates from database
        final String certificates = getCerts(param);

        // Fails before any connection is made when no external CA certificates are configured,
        // since a trust manager with no anchors would reject every server.
        if(StringUtils.isEmpty(certificates)) {
            throw new IllegalStateException("expected non-empty set of trusted certificates");
        }
        final TrustManager trustManager = trustManagerForCertificates(certificates);
        // Install the trust manager built from the configured certificates
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is presented; only the configured
        // CAs are trusted, not the platform default trust store.
        sslContext.init(null, new TrustManager[]{trustManager}, null);

        // Create an ssl socket factory with that trust manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp needs the same X509TrustManager as the socket factory; the cast holds because
        // trustManagerForCertificates only returns an X509TrustManager.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManager);

        final OkHttpClient client = builder.build();

        return download(url, client, timeoutSeconds);
    }

    /**
     * Download using unsecured manager
     * @param url Source URL
     * @param timeout timeout
     * @return Response
     * @throws IOException In case of I/O error
     */
    private Response downloadOverHttp(final String url, int timeout) throws IOException {
        OkHttpClient client = new OkHttpClient();
        return download(url, client, timeout);
    }

    private Response download(final String url, final OkHttpClient client, int timeoutSeconds)
            throws IOException {
        final Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // A separate watchdog thread is started per request; after timeoutSeconds it cancels the
        // call, including a download that is still running.
        new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(timeoutSeconds);
                if (call != null) {
                    call.cancel();
                }
            } catch (InterruptedException e) {
                logger.info("cancel download request interrupted");
            }
        }, "http-util-thread").start();
        // Blocks the calling thread until headers arrive; the returned Response must be closed by
        // the caller.
        return call.execute();
    }

    /**
     * Returns all the external CA certificates configured in the system
     * @param param Repository Param
     * @return All certificates concatenated into one string
     */
    private String getCerts(RepositoryParam param) {
        StringBuilder certs = new StringBuilder();
        // Mutates the caller's param in place, so the caller sees asDraft(false), an empty user
        // name and one reference level after this call.
        param.asDraft(false).userName("").numRefLevels(1);
        EntityList<ExternalCACertificate> certificates =
                configurationEntityRepository.getAll(ExternalCACertificate.class, param);
        if(certificates != null && certificates.getCount() > 0) {
            for(ExternalCACertificate cert : certificates.getEntities()) {
                // Each certificate is stored encrypted and decrypted here; the PEM texts are
                // concatenated with no separator, so each is expected to end with its own line
                // break.
                String certificate = EncryptionUtil.decrypt(cert.getCert().getEncryptedString());
                certs.append(certificate);
            }
        }
        return certs.toString();
    }

    /**
     * Gets trust manager from the specified certificates
     * @param certs List of certificates
     * @return TrustManager
     * @throws CertificateException If the certificate type is not supported
     * @throws NoSuchAlgorithmException If the algorithm is not supported
     * @throws KeyStoreException In case of keystore errors
     * @throws IOException In case of io errors
     * @throws UnrecoverableKeyException If the key in the keystore cannot be found
     */
    private TrustManager trustManagerForCertificates(String certs) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
        final InputStream in = new ByteArrayInputStream(certs.getBytes(Charset.forName("UTF-8")));
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // generateCertificates reads every certificate from the concatenated PEM stream, for
        // example three stored certificates yield three entries.
        final Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        // Put the certificates a key store.
        final String password = "password";

        // The keystore lives only in memory for this download, so the password only has to match
        // between load and the key manager init below.
        final KeyStore keyStore = newEmptyKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases are just the positions "0", "1", ... so they stay unique within this one
            // keystore.
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        // Use it to build an X509 trust manager.
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        // The key manager factory is initialised but never used; the keystore holds only
        // certificate entries, not keys.
        keyManagerFactory.init(keyStore, password.toCharArray());
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Anything other than exactly one X509TrustManager cannot be handed to OkHttp, so it fails
        // here rather than later at the cast.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return trustManagers[0];
    }

    /**
     * Returns Key store
     * @param password The Key store password
     * @return KeyStore instance
     * @throws NoSuchAlgorithmException If the kestore algorithm is not supported
     * @throws CertificateException If the certificate type is not supported
     * @throws IOException In case of I/O exception
     * @throws KeyStoreException In case of any keystore exception
     */
    private KeyStore newEmptyKeyStore(String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream creates a fresh, empty keystore instead of reading one.
        InputStream in = null; // By convention, 'null' creates an empty key store.
        keyStore.load(in, password.toCharArray());
        return keyStore;
    }
}
