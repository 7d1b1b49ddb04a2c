/*
 * Produces RSA key pairs, EC key pairs and self-signed certificates by running the OpenSSL binary
 * from the inherited openSSLBinaryPath against temporary files in the inherited temporaryLocation.
 * Each method creates its temporary files and runs one or two commands in order, with the second
 * reading the file the first wrote. It then reads the PEM text back into a two-element array and
 * deletes the files in a finally block. Success is judged by PEM labels in the output files, not
 * by the command's response, so a failed command leaves an empty file that fails the check.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OpenSSLCertificateGenerationTools extends OpenSSLToolBase implements CertificateGenerationTools {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenSSLCertificateGenerationTools.class);
	private static final String PRIVATE_KEY = "PRIVATE KEY";	
	private static final String PUBLIC_KEY = "PUBLIC KEY";
	private static final String CERTIFICATE = "CERTIFICATE";
	private static final String PEM_SUFFIX = ".pem";
	private static final String GENERATE_RSA_PRIVATE_CMD = "%s genrsa -out %s %d";
	private static final String GET_RSA_PUBLIC_KEY_CMD = "%s rsa -in %s -pubout -out %s";
	private static final String GENERATE_EC_PRIVATE_CMD = "%s ecparam -name %s -genkey -noout -out %s";
	private static final String GET_EC_PUBLIC_KEY_CMD = "%s ec -in %s -pubout -out %s";
	/**
	 * The %s receives "true" or "false" for the CA flag. With prompt = no, req reads the subject
	 * from the req_distinguished_name section, which the DN lines are appended under, so that
	 * section must stay last.
	 */
	private static final String CONFIG_TEMPLATE = "[ req ]\n" + 
			"default_bits           = 2048\n" + 
			"default_keyfile        = keyfile.pem\n" + 
			"distinguished_name     = req_distinguished_name\n" + 
			"req_extensions         = v3_ca\n" + 
			"prompt                 = no\n" + 
			"encrypt_key            = no\n" + 
			"\n" + 
			"[ v3_ca ]\n" + 
			"subjectKeyIdentifier=hash\n" + 
			"basicConstraints = critical, CA:%s\n" + 
			"\n" + 
			"[ req_distinguished_name ]\n";
	/**
	 * A single req call both creates a new unencrypted 2048-bit RSA key (-nodes) and signs the
	 * certificate with it. The %d takes the long day count.
	 */
	private static final String GENERATE_SELF_SIGNED_CMD = "%s req -newkey rsa:2048 -x509 -nodes -config %s -keyout %s -out %s -extensions v3_ca -days %d";

	@Override
	public String[] generateRSAKeyPairWithLen(int len) {
		// Index 0 holds the private key PEM and index 1 the public key PEM.
		String[] keyPair = new String[2];
		File tmpPrivateKey = null, tmpPublicKey = null;
		try {
			// do this in steps using temp files in the temporary location with pem extension 
			tmpPrivateKey = File.createTempFile("priv", PEM_SUFFIX, new File(temporaryLocation));
			tmpPublicKey = File.createTempFile("pub", PEM_SUFFIX, new File(temporaryLocation));
			
			// The private key must be written first because the next command derives the public
			// key from that file; len is the key size in bits.
			executeCommand(buildCommand(GENERATE_RSA_PRIVATE_CMD, openSSLBinaryPath, tmpPrivateKey.getAbsolutePath(),
					len));
			executeCommand(buildCommand(GET_RSA_PUBLIC_KEY_CMD, openSSLBinaryPath, tmpPrivateKey.getAbsolutePath(), 
					tmpPublicKey.getAbsolutePath()));
			keyPair[0] = FileUtils.readFileToString(tmpPrivateKey);
			keyPair[1] = FileUtils.readFileToString(tmpPublicKey);
			// "PRIVATE KEY" is contained in both the "RSA PRIVATE KEY" and plain "PRIVATE KEY"
			// headers, so either output form passes.
			if (!keyPair[0].contains(PRIVATE_KEY) || !keyPair[1].contains(PUBLIC_KEY)) {
				throw new IllegalStateException("rsa key pair generation failed, check for process task helper failure");
			}
		} catch (IOException e) {
			LOGGER.error("IOException when generating RSA key pair -- ", e);
			throw new IllegalStateException(e);
		} finally {
			// Deletion runs on success and on every exception, so the temporary files do not
			// outlive the call.
			Optional.ofNullable(tmpPrivateKey).ifPresent(t -> t.delete());
			Optional.ofNullable(tmpPublicKey).ifPresent(t -> t.delete());
		}
		return keyPair;
	}
	
	@Override
	public String[] generateEllipticalKey(String curve) {
		String[] keyPair = new String[2];
		File tmpPrivateKey = null, tmpPublicKey = null;
		try {
			// do this in steps using temp files in the temporary location with pem extension 
			tmpPrivateKey = File.createTempFile("priv", PEM_SUFFIX, new File(temporaryLocation));
			tmpPublicKey = File.createTempFile("pub", PEM_SUFFIX, new File(temporaryLocation));
			// generate the EC private key using the elliptic curve/standard indicated 
			executeCommand(buildCommand(GENERATE_EC_PRIVATE_CMD, openSSLBinaryPath, curve, tmpPrivateKey.getAbsolutePath()));
			executeCommand(buildCommand(GET_EC_PUBLIC_KEY_CMD, openSSLBinaryPath, tmpPrivateKey.getAbsolutePath(), 
					tmpPublicKey.getAbsolutePath()));
			keyPair[0] = FileUtils.readFileToString(tmpPrivateKey);
			keyPair[1] = FileUtils.readFileToString(tmpPublicKey);
			// An EC key file carries "EC PRIVATE KEY", which also satisfies the PRIVATE_KEY check.
			if (!keyPair[0].contains(PRIVATE_KEY) || !keyPair[1].contains(PUBLIC_KEY) ) {
				throw new IllegalStateException("ec key pair generation failed, check for process task helper failure");
			}
		} catch (IOException e) {
			LOGGER.error("IOException when generating EC key pair -- ", e);
			throw new IllegalStateException(e);
		} finally {
			Optional.ofNullable(tmpPrivateKey).ifPresent(t -> t.delete());
			Optional.ofNullable(tmpPublicKey).ifPresent(t -> t.delete());
		}
		return keyPair;
	}

	@Override
	public String[] generateSelfSignCertificate(String dnString, boolean caExtension, long daysUntilExpiry) {
		File tmpConfigFile = null, tmpKeyOut = null, tmpCertOut = null;
		String[] keyAndCert = new String[2];
		
		try {
			tmpConfigFile = File.createTempFile("selfsigned", ".conf", new File(temporaryLocation));
			tmpKeyOut = File.createTempFile("keyout", PEM_SUFFIX, new File(temporaryLocation));
			tmpCertOut = File.createTempFile("certout", PEM_SUFFIX, new File(temporaryLocation));
			// put each comma separated dn entry on its own line in the config file
			StringBuilder config = new StringBuilder(String.format(CONFIG_TEMPLATE, String.valueOf(caExtension)));
			// Turns "CN=host,O=Org" into two config lines, "CN=host" and "O=Org". Every comma
			// becomes a line break, including one inside a value.
			String fixedDnString = dnString.replace(',', '\n');
			config.append(fixedDnString);
			FileUtils.writeStringToFile(tmpConfigFile, config.toString());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("config for self signed looks like this");
				LOGGER.debug(FileUtils.readFileToString(tmpConfigFile));
			}
			
			// A value of zero or below is replaced by five calendar years from now, counted in
			// whole days. This gives 1826 or 1827, depending on how many Feb 29s fall in the span.
			if (daysUntilExpiry < 1) {
	            // cannot generate an expiry of less than 1 day
	            LOGGER.warn(String.format("Cannot generate a certificate with expiry of less than a day. Defaulting to %s years", 
	            		5));
	            Date currentDate = new Date();
	            Calendar calendar = new GregorianCalendar();
	            calendar.setTime(currentDate); 
	            
	            // default to five years from now
	            calendar.add(Calendar.YEAR, 5);
	            Date endDate = calendar.getTime();
	            daysUntilExpiry = ((endDate.getTime() - currentDate.getTime()) / 1000) / 60 / 60 / 24;
	          }
			executeCommand(buildCommand(GENERATE_SELF_SIGNED_CMD, openSSLBinaryPath, tmpConfigFile.getAbsolutePath(),
					tmpKeyOut.getAbsolutePath(), tmpCertOut.getAbsolutePath(), daysUntilExpiry));
			keyAndCert[0] = FileUtils.readFileToString(tmpKeyOut);
			keyAndCert[1] = FileUtils.readFileToString(tmpCertOut);
			// The config has encrypt_key = no and the command uses -nodes, so the key is written
			// unencrypted as a "PRIVATE KEY" block; the certificate must carry a "CERTIFICATE"
			// block.
			if (!keyAndCert[0].contains(PRIVATE_KEY) || !keyAndCert[1].contains(CERTIFICATE) ) {
				throw new IllegalStateException("self signed cert generation failed, check for process task helper failure");
			}
			
			return keyAndCert;
		} catch (IOException e) {
			LOGGER.error("IOException when generating self signed certificate -- ", e);
			throw new IllegalStateException(e);
		} finally {
			// The config file, key file and certificate file are all removed here, whether the
			// call returns or throws.
			Optional.ofNullable(tmpCertOut).ifPresent(t -> t.delete());
			Optional.ofNullable(tmpConfigFile).ifPresent(t -> t.delete());
			Optional.ofNullable(tmpKeyOut).ifPresent(t -> t.delete());
		}
	}

}
