/*
 * Checks certificates and keys by copying each input to a temporary file under temporaryLocation
 * and running the OpenSSL command line on it, then judging the result from the exit code or from
 * the printed text. Every public method has the same shape: create the temp file, build the
 * command with buildCommand and the inherited binary path, run it through executeCommand, inspect
 * the ProcessResponse, and delete the temp files in a finally block. I/O failures are mostly
 * rethrown as IllegalStateException, while certificateIssuedByCA logs them and returns false. The
 * CA and TLS-client checks scan the text dump line by line and read each value from the line after
 * its extension heading.
 */
package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.ProcessResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component; temporaryLocation, getOpenSSLBinaryPath, buildCommand and executeCommand all
 * come from OpenSSLToolBase.
 */
@Component
public class OpenSSLCertificateSanityTools extends OpenSSLToolBase implements CertificateSanityTools{

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenSSLCertificateSanityTools.class);

    /**
     * Arguments in order: OpenSSL binary, subcommand (x509 or rsa), input format (pem or der),
     * file path. With -noout -text, OpenSSL prints only the decoded fields, which the CA and TLS
     * checks scan.
     */
    private static final String SANITY_CHECKS = "%s %s -inform %s -in %s -noout -text";
    /**
     * Appended to SANITY_CHECKS only by the CA and internal-certificate checks.
     */
    private static final String V3_EXT = " -extensions v3_ca";
    /**
     * -checkend 0 makes OpenSSL exit with 0 only when the certificate has not expired at the
     * moment of the call, so the exit code alone answers the validity question.
     */
    private static final String VALID_CHECK = "%s x509 -checkend 0 -noout -in %s";
    /**
     * Headings searched for in the -text dump; the value each one governs is read from the line
     * right after it.
     */
    private static final String BASIC_CONSTRAINTS = "Basic Constraints:";
    private static final String KEY_USAGE = "X509v3 Key Usage:";
    private static final String CA_TRUE = "CA:TRUE";
    private static final String KEY_CERT_SIGN = "Certificate Sign";
    private static final String DIGITAL_SIG = "Digital Signature";
    private static final String EXT_KEY_USAGE = "Extended Key Usage:";
    private static final String TLS_WEB_CLIENT_AUTH = "TLS Web Client Authentication";
    /**
     * Arguments: binary, CA file, certificate file; verify exits 0 when the certificate chains to
     * the given CA.
     */
    private static final String CA_VERIFY = "%s verify -verbose -CAfile %s %s";

    @Override
    public boolean sanitizeCertificateContents(final InputStream inputStream) {
        boolean isItGood = false;
        File fileToCheck = null;
        try {
            fileToCheck = File.createTempFile("sanitize", ".crt", new File(temporaryLocation));
            // The stream can be read only once, so it is copied to a file that both format
            // attempts can reread.
            FileUtils.copyInputStreamToFile(inputStream, fileToCheck);
            // if this inputstream is a cert either in PEM or DER form this command
            // should execute and return a 0 exit status
            isItGood = isItGood || checkIt(fileToCheck, "x509", "pem");
            // Short-circuit OR: the DER attempt runs only if PEM parsing failed. Example: a DER
            // file gives a non-zero exit on the PEM run and exit 0 on the DER run, so the result
            // is true.
            isItGood = isItGood || checkIt(fileToCheck, "x509", "der");
        } catch (IOException e) {
            throw new IllegalStateException("IOException caught while trying to validate cert file", e);
        } finally {
            // try to clean up if exceptions thrown for some reason
            Optional.ofNullable(fileToCheck).ifPresent(t -> t.delete());
        }
        return isItGood;
    }

    @Override
    public boolean sanitizeKeyContents(final InputStream inputStream) {
        // Same flow as sanitizeCertificateContents but with the rsa subcommand, so the input must
        // parse as an RSA key, trying PEM first and then DER.
        boolean isItGood = false;
        File fileToCheck = null;
        try {
            fileToCheck = File.createTempFile("sanitize", ".crt", new File(temporaryLocation));
            FileUtils.copyInputStreamToFile(inputStream, fileToCheck);
            // if this inputstream is a key either in PEM or DER form this command
            // should execute and return a 0 exit status
            isItGood = isItGood || checkIt(fileToCheck, "rsa", "pem");
            isItGood = isItGood || checkIt(fileToCheck, "rsa", "der");
        } catch (IOException e) {
            throw new IllegalStateException("IOException caught while trying to validate key file", e);
        } finally {
            // try to clean up if exceptions thrown for some reason
            Optional.ofNullable(fileToCheck).ifPresent(t -> t.delete());
        }
        return isItGood;
    }

    /**
     * Parses and prints one file with the given subcommand and format. A null response counts as
     * failure, as does any non-zero exit.
     */
    private boolean checkIt(final File fileToCheck, final String whatIsIt, final String whatFormat) {
        final String[] command = buildCommand(SANITY_CHECKS, getOpenSSLBinaryPath(), whatIsIt, whatFormat,
                fileToCheck.getAbsolutePath());
        final ProcessResponse response = executeCommand(command);
        return null != response && response.getExitCode() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkCertificateValidity(final String certificateInPEM) {
        File fileToCheck = null;
        try {
            fileToCheck = File.createTempFile("checkvalidity", ".crt", new File(temporaryLocation));
            FileUtils.writeStringToFile(fileToCheck, certificateInPEM);
            final String[] command = buildCommand(VALID_CHECK, getOpenSSLBinaryPath(), fileToCheck.getAbsolutePath());
            final ProcessResponse response = executeCommand(command);
            // True only when the certificate parsed and is not expired; unreadable input also
            // exits non-zero and so returns false.
            return null != response && response.getExitCode() == 0;
        } catch (IOException e) {
            throw new IllegalStateException("IOException caught while trying to validate expiration on a crt" , e);
        } finally {
            Optional.ofNullable(fileToCheck).ifPresent(t -> t.delete());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verifyPrivateKeyMatchesCertificate(final String certString, final String keyString) {
        File certFile = null;
        File keyFile = null;
        try {
            certFile = File.createTempFile("match", ".crt", new File(temporaryLocation));
            keyFile = File.createTempFile("match", ".key", new File(temporaryLocation));
            FileUtils.writeStringToFile(certFile, certString);
            FileUtils.writeStringToFile(keyFile, keyString);
            // The key matches when the modulus printed for the certificate's public key equals the
            // modulus printed for the private key; both values are pulled from the output by
            // getModulusStringFromResult.
            final ProcessResponse certResp = getPublicKeyModulus(certFile.getAbsolutePath());
            final String certModulus = getModulusStringFromResult(certResp);
            final ProcessResponse keyResp = getPrivateKeyModulus(keyFile.getAbsolutePath());
            final String keyModulus = getModulusStringFromResult(keyResp);

            // A missing Modulus= line on either side is raised as an error, not reported as a
            // mismatch, so callers get an exception instead of false.
            if (StringUtils.isEmpty(certModulus) || StringUtils.isEmpty(keyModulus)) {
                throw new IllegalStateException("cert or key came back empty");
            }

            // Example: if both sides print Modulus=C0FFEE the result is true; any differing digit
            // gives false.
            return certModulus.equals(keyModulus);
        } catch (IOException e) {
            throw new IllegalStateException("IOException when trying to verify if a private key matches a cert", e);
        } finally {
            Optional.ofNullable(certFile).ifPresent(t -> t.delete());
            Optional.ofNullable(keyFile).ifPresent(t -> t.delete());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCertificateCA(final InputStream certificateInPEM) {
        File certFile = null;
        try {
            certFile = File.createTempFile("cacheck", ".crt", new File(temporaryLocation));
            FileUtils.copyInputStreamToFile(certificateInPEM, certFile);
            // Always parsed as PEM; a DER certificate makes the command fail, and the method
            // returns false through the else branch.
            final String[] command = buildCommand(SANITY_CHECKS + V3_EXT, getOpenSSLBinaryPath(), "x509", "pem",
                    certFile.getAbsolutePath());
            final ProcessResponse certResp = executeCommand(command);
            if (null != certResp && certResp.getExitCode() == 0 && null != certResp.getResult()) {
                // Null means the extension has not been seen yet; TRUE or FALSE records what its
                // value line said.
                Boolean caTrue = null;
                Boolean keyCertSign = null;
                // Index-based loop, because a match advances i to read the following value line,
                // and the loop increment then skips past it.
                for (int i = 0; i < certResp.getResult().size(); i++) {
                    final String line = certResp.getResult().get(i);
                    if (line.contains(BASIC_CONSTRAINTS)) {
                        i++;
                        final String basicConstraintsLine = certResp.getResult().get(i);
                        caTrue = basicConstraintsLine.contains(CA_TRUE);
                    } else if (line.contains(KEY_USAGE)) {
                        i++;
                        final String keyUsageLine = certResp.getResult().get(i);
                        keyCertSign = keyUsageLine.contains(KEY_CERT_SIGN);
                    }

                    // short circuit for loop once we have both
                    if (null != caTrue && null != keyCertSign) {
                        break;
                    }
                }
                // No Basic Constraints, or CA:FALSE, means not a CA. A CA:TRUE certificate stays a
                // CA unless Key Usage is present and lacks Certificate Sign, since an absent Key
                // Usage defaults to TRUE. Example: CA:TRUE with Key Usage "Digital Signature"
                // gives false; CA:TRUE with no Key Usage gives true.
                boolean isCA = Optional.ofNullable(caTrue).orElse(Boolean.FALSE);
                if (isCA && !Optional.ofNullable(keyCertSign).orElse(Boolean.TRUE)) {
                    isCA = false;
                }
                return isCA;
            }
            else {
                // Reached when the command failed, produced no output or returned a null response.
                LOGGER.error("failed to get text output for a cert when checking for CA or not, likely cert was invalid");
                return false;
            }
        } catch (IOException e) {
            throw new IllegalStateException("IOException when trying to verify if an internal cert is CA", e);
        } finally {
            Optional.ofNullable(certFile).ifPresent(t -> t.delete());
        }
    }

    /**
     * Returns the text after '=' on the first line that starts with "Modulus=", or null when the
     * response, its output or such a line is missing; e.g. "Modulus=A1B2" gives "A1B2". Each
     * scanned line is logged at debug level.
     */
    private String getModulusStringFromResult(final ProcessResponse resp) {
        if (null != resp && null != resp.getResult()) {
            for (final String line : resp.getResult()) {
                LOGGER.debug(line);
                if (line.startsWith("Modulus=")) {
                    return line.trim().split("=")[1];
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verifyInternalCertificate(final InputStream certificateInPEM) {
        File certFile = null;
        try {
            certFile = File.createTempFile("intcertcheck", ".crt", new File(temporaryLocation));
            FileUtils.copyInputStreamToFile(certificateInPEM, certFile);
            final String[] command = buildCommand(SANITY_CHECKS + V3_EXT, getOpenSSLBinaryPath(), "x509", "pem",
                    certFile.getAbsolutePath());
            final ProcessResponse certResp = executeCommand(command);
            if (null != certResp && certResp.getExitCode() == 0 && null != certResp.getResult()) {
                // digSig comes from Key Usage and tlsAuth from Extended Key Usage; each stays null
                // while its extension is absent.
                Boolean digSig = null;
                Boolean tlsAuth = null;
                for (int i = 0; i < certResp.getResult().size(); i++) {
                    final String line = certResp.getResult().get(i);
                    if (line.contains(EXT_KEY_USAGE)) {
                        i++;
                        final String basicConstraintsLine = certResp.getResult().get(i);
                        tlsAuth = basicConstraintsLine.contains(TLS_WEB_CLIENT_AUTH);
                    } else if (line.contains(KEY_USAGE)) {
                        i++;
                        final String keyUsageLine = certResp.getResult().get(i);
                        digSig = keyUsageLine.contains(DIGITAL_SIG);
                    }

                    // short circuit for loop once we have both
                    if (null != tlsAuth && null != digSig) {
                        break;
                    }
                }
                // With both extensions present, the certificate must allow both Digital Signature
                // and TLS Web Client Authentication. If either extension is missing the
                // certificate is accepted, so a certificate with no Extended Key Usage gives true
                // whatever its Key Usage says.
                if (null != digSig && null != tlsAuth) {
                    return digSig && tlsAuth;
                }
                else {
                    return true;
                }
            }
            else {
                LOGGER.error("failed to get text output for a cert when checking for CA or not, likely was an invalid cert");
                return false;
            }
        } catch (IOException e) {
            throw new IllegalStateException("IOException when trying to verify if a cert is valid internal cert for TLS client usage", e);
        } finally {
            Optional.ofNullable(certFile).ifPresent(t -> t.delete());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean certificateIssuedByCA(final String caCertificateInPEM, final String certificateToVerifyInPEM) {
        File caCertFile = null;
        File certToVerifyFile = null;
        try {
            caCertFile = File.createTempFile("cacertforverify", ".crt", new File(temporaryLocation));
            certToVerifyFile = File.createTempFile("certtoverify", ".crt", new File(temporaryLocation));
            FileUtils.writeStringToFile(caCertFile, caCertificateInPEM);
            FileUtils.writeStringToFile(certToVerifyFile, certificateToVerifyInPEM);
            final String[] command = buildCommand(CA_VERIFY, getOpenSSLBinaryPath(), caCertFile.getAbsolutePath(),
                    certToVerifyFile.getAbsolutePath());
            final ProcessResponse resp = executeCommand(command);
            // Exit code 0 from verify means the certificate chained to the CA file; a null
            // response counts as not issued.
            return null != resp && resp.getExitCode() == 0;
        } catch (IOException e) {
            // Unlike the other methods, an I/O failure here is logged and reported as not issued
            // instead of being thrown.
            LOGGER.error("IOexception when checking if cert is issued by CA -- ", e);
            return false;
        } finally {
            Optional.ofNullable(caCertFile).ifPresent(t -> t.delete());
            Optional.ofNullable(certToVerifyFile).ifPresent(t -> t.delete());
        }
    }
}
