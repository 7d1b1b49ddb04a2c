/*
 * Reacts to files reported by the DirectoryWatcher base, which is given the certificate directory
 * and the "pem" extension, by passing the absolute path of each file not on a fixed skip list to
 * SMXKeyStoreManager.addCertificate. Import failures are logged, not propagated.
 */
package com.cisco.smx.ssl;

import com.cisco.smx.common.util.DirectoryWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	Class watches the directory for the new certificates. It imports them in the
 *	Trust Store . The TrustManager gets the certificate from the Trust Store.
 *
 */
public class CertificateDirectoryWatcher extends DirectoryWatcher {
		private static final String CERT_FILE_EXTENSION = "pem";
		SMXKeyStoreManager storeManager = null;
		String clazz = CertificateDirectoryWatcher.class.getName();
		private static Logger logger = LoggerFactory
				 .getLogger(CertificateDirectoryWatcher.class);
		/**
		 * Exact file names, compared with File.getName, that onChange skips; this list is fixed
		 * and does not follow the manager's configurable cert file name.
		 */
		List<String> ignoredFiles = null;

		public CertificateDirectoryWatcher(String certDirPath,
						SMXKeyStoreManager storeManager) {
				super(certDirPath, CERT_FILE_EXTENSION);
				this.storeManager = storeManager;
				ignoredFiles = new ArrayList<String>();
				ignoredFiles.add("ca.crt" + ".pem");
				ignoredFiles.add("smx_self_signed_cert" + "." + CERT_FILE_EXTENSION);
				ignoredFiles.add("trusted_certs.pem");
		}

		protected void onChange(File file) {
			 if (ignoredFiles.contains(file.getName()))
		 	  	 return;
			 logger.info(clazz, "Certificate Changed."
						+ file.getName());
				logger.info(clazz, "Importing Certificate."
							+ file.getName());
				try {
						// Any exception from the import is caught and logged, so it never reaches
						// the DirectoryWatcher code that called onChange.
						storeManager.addCertificate(file.getAbsolutePath());
				} catch (Exception e) {
					logger.error(clazz, "Error importing Self Signed Certificate.",
										e);
				}
		}

}
