/*
 * Prepares PEM material for the key store in two steps. splitFile separates a combined file into a
 * key file and a certificate file; then convertPEMKeytoDER and convertPEMCertstoDER turn each into
 * DER. Certificates are Base64-decoded in Java, and only the key needs the external openssl
 * binary, which must be on the PATH.
 */
package com.cisco.smx.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PEM files of the key store: splitting a key and certificate file, converting to DER. The
 * private key goes through the openssl command so that both PKCS#1 and PKCS#8 keys come out as
 * PKCS#8 DER.
 */
public class OpenSSLUtils {

	/**
	 * The backreference makes the END label match the BEGIN label, and the lazy body stops at the
	 * first such END, so consecutive blocks are matched one at a time.
	 */
	private static final Pattern PEM_BLOCK = Pattern
			.compile("-----BEGIN ([A-Z0-9 ]+)-----[\\s\\S]*?-----END \\1-----");

	/**
	 * Writes the private key blocks of pemFile to keyFile and the certificate blocks to certFile.
	 */
	public static void splitFile(String pemFile, String keyFile, String certFile) throws IOException {
		String pem = new String(Files.readAllBytes(new File(pemFile).toPath()), StandardCharsets.US_ASCII);
		StringBuilder keys = new StringBuilder();
		StringBuilder certs = new StringBuilder();
		Matcher m = PEM_BLOCK.matcher(pem);
		while (m.find()) {
			// endsWith accepts labels such as "RSA PRIVATE KEY" and "ENCRYPTED PRIVATE KEY";
			// blocks with any other label, for example "PUBLIC KEY", are dropped.
			if (m.group(1).endsWith("PRIVATE KEY")) {
				keys.append(m.group()).append('\n');
			} else if (m.group(1).equals("CERTIFICATE")) {
				certs.append(m.group()).append('\n');
			}
		}
		// Checked before either file is written, so an input lacking one part leaves both output
		// files untouched.
		if (keys.length() == 0 || certs.length() == 0) {
			throw new IOException("No private key or certificate in " + pemFile);
		}
		Files.write(new File(keyFile).toPath(), keys.toString().getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(certFile).toPath(), certs.toString().getBytes(StandardCharsets.US_ASCII));
	}

	public static void convertPEMKeytoDER(String pemKeyFile, String derKeyFile) throws IOException {
		// -nocrypt writes the key unencrypted. Output is merged into one stream and discarded, so
		// the process cannot stall on a full pipe before waitFor returns.
		Process p = new ProcessBuilder("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", pemKeyFile, "-outform",
				"DER", "-out", derKeyFile).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		try {
			int exit = p.waitFor();
			if (exit != 0) {
				throw new IOException("openssl pkcs8 failed with exit code " + exit);
			}
		} catch (InterruptedException e) {
			// Restores the thread's interrupt flag before turning the interruption into an
			// IOException.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while running openssl", e);
		}
	}

	/**
	 * Writes each certificate of pemCertFile to its own DER file: derCertFile for the first, then
	 * derCertFile with ".1", ".2"... before the extension.
	 *
	 * @return the names of the DER files written, in the order of the certificates
	 */
	public static List<String> convertPEMCertstoDER(String pemCertFile, String derCertFile) throws IOException {
		String pem = new String(Files.readAllBytes(new File(pemCertFile).toPath()), StandardCharsets.US_ASCII);
		List<String> files = new ArrayList<String>();
		Matcher m = PEM_BLOCK.matcher(pem);
		while (m.find()) {
			if (!m.group(1).equals("CERTIFICATE")) {
				continue;
			}
			String body = m.group().replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
			String name = derCertFile;
			if (!files.isEmpty()) {
				// files.size() is 1 for the second certificate, so "ca.der" gives "ca.der",
				// "ca.1.der", "ca.2.der". A name with no dot after its first character, such as
				// "cert", gives "cert.1".
				int dot = derCertFile.lastIndexOf('.');
				name = dot > 0 ? derCertFile.substring(0, dot) + "." + files.size() + derCertFile.substring(dot)
						: derCertFile + "." + files.size();
			}
			Files.write(new File(name).toPath(), Base64.getDecoder().decode(body));
			files.add(name);
		}
		if (files.isEmpty()) {
			throw new IOException("No certificate in " + pemCertFile);
		}
		return files;
	}
}
