/*
 * Owns the SMXKeyStore that TLS setup reads. Callers set the certs directory, keystore name and
 * cert file name, then call initialize. initialize deletes and recreates the keystore file,
 * imports the self-signed key and chain from the combined PEM through temporary files, and
 * schedules a CertificateDirectoryWatcher on a Timer. The host and device methods convert PEM
 * files to DER with OpenSSLUtils, import them as trusted entries while synchronized on the
 * SMXKeyStore, then delete the DER files.
 */
package com.cisco.smx.ssl;

import com.cisco.smx.common.util.FileUtils;
import com.cisco.smx.common.util.OpenSSLUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.util.List;
import java.util.Timer;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMXKeyStoreManager
{
		String clazz = SMXKeyStoreManager.class.getName();
		private static Logger logger = LoggerFactory.getLogger(SMXKeyStoreManager.class);
		private String mKeyStoreName;
		private String mCertsDir;
		private String mCertFileName;
		private final String KEY_STORE_PASSWORD = "<KEYSTORE_PASSWORD>";
		/**
		 * Alias of the private key entry; each importSelfSignedCertificate call replaces it.
		 */
		private final String KEY_STORE_ALIAS = "eventServer";
		private final String KEY_STORE_ALIAS_PASSWORD = "<KEYSTORE_PASSWORD>";
		private SMXKeyStore mKeyStore = null;

		/**
		 * new Timer() starts its non-daemon thread when this manager is constructed.
		 */
		Timer mTimer = new Timer();

		public String getKeyStoreName() {
				return mKeyStoreName;
		}

		public void setKeyStoreName(String keyStoreName) {
				mKeyStoreName = keyStoreName;
		}

		public String getCertsDir() {
				return mCertsDir;
		}

		public void setCertsDir(String certsDir) {
				mCertsDir = certsDir;
		}

		public String getCertFileName() {
				return mCertFileName;
		}

		public void setCertFileName(String certFileName) {
				mCertFileName = certFileName;
		}

		/**
		 * Throws NullPointerException before initialize, since mKeyStore is only assigned there.
		 */
		public char[] getKeyStorePassword() {
					return mKeyStore.getKeyStorePassword();
		}

		public char[] getAliasPassword() {
				return KEY_STORE_ALIAS_PASSWORD.toCharArray();
		}

		/**
		 * Must follow the setters. Each call rebuilds the keystore file from scratch, dropping
		 * entries from any earlier run, and schedules one more watcher on the same Timer.
		 */
		public void initialize() throws Exception {
			logger.info(clazz, "Initializing Key Store Manager.");
			String keyStoreFileName = mCertsDir + File.separator
					+ mKeyStoreName;
			// Delete Key Store
			FileUtils.deleteFile(keyStoreFileName);
			// Create New Empty Key Store
			mKeyStore = new SMXKeyStore(keyStoreFileName, KEY_STORE_PASSWORD);
			// Import into key or trust store
			try {
					// Any exception here ends initialize before the watcher is scheduled; only
					// CertificateParsingException is logged at this point.
					importSelfSignedCertificate();
			} catch(CertificateParsingException ex) {
				logger.error(clazz, "Error Importing Self Signed certificate.",ex);
				throw ex;
			} 
			// Schedule a task to monitor the directory
			CertificateDirectoryWatcher watcher = new CertificateDirectoryWatcher(
					mCertsDir, this);
			// First run after 5000 ms, then every 5000 ms. Imports from the watcher and from other
			// callers can overlap, which is why every keystore change synchronizes on mKeyStore.
			mTimer.schedule(watcher, 5 * 1000, 5 * 1000);
			logger.info(clazz, "Key Store Manager initialized.");
		}

		public KeyStore getKeyStore() {
				if (mKeyStore != null) {
			  		return mKeyStore.getKeyStore();
				}
				else {
					return null;
				}
		}

		/**
		 * Splits the combined PEM into key and cert PEMs, converts both to DER, and imports the
		 * key with the returned DER certificate paths as its chain under eventServer. It then
		 * deletes the temporary files and those DER certs, leaving the source PEM in place.
		 */
		public void importSelfSignedCertificate() throws Exception
		{
				String pemFileName = mCertsDir + File.separator + mCertFileName;
				String pemKeyFileName = mCertsDir + File.separator + "smx_tmp_key.pem";
				String pemCertFileName = mCertsDir + File.separator + "smx_tmp_cert.pem";
				String derKeyFileName = mCertsDir + File.separator + "smx_tmp_key.der";
				String derCertFileName = mCertsDir + File.separator + "smx_tmp_cert.der";

				List<String> certFiles = null;
				try {
						OpenSSLUtils.splitFile(pemFileName,pemKeyFileName, pemCertFileName);
						OpenSSLUtils.convertPEMKeytoDER(pemKeyFileName, derKeyFileName);
						certFiles = OpenSSLUtils.convertPEMCertstoDER(pemCertFileName,derCertFileName);
				}

				catch(IOException ex) {
					// Files already written before the failure stay on disk.
					logger.info( clazz, "Error in Spliting and Converting the KEY and CERT files");
					throw ex;
				}
				synchronized(mKeyStore) { 
					mKeyStore.importPrivateKeyCert(derKeyFileName,certFiles,KEY_STORE_ALIAS,KEY_STORE_ALIAS_PASSWORD);
				}
				// Delete the tmp files and key/cert files
				FileUtils.deleteFile(pemKeyFileName);
				FileUtils.deleteFile(pemCertFileName);
				FileUtils.deleteFile(derKeyFileName);
				// Deletion happens only after a successful import; if the import throws, the
				// temporary files remain.
				for (String certFile : certFiles) {
						FileUtils.deleteFile(certFile);
				}
		}

		/**
		 *
		 * Add Cert for Host. Every matching cert is imported into the Trust Store,
		 * replacing an existing entry with the same alias.
		 */
		public void addHostCertificate(String hostIP) throws Exception{
			File certDirFile = new File(mCertsDir);
			// listFiles returns null when mCertsDir is not a readable directory, and the loop then
			// throws NullPointerException.
			File[] files = certDirFile.listFiles();
				for (File file : files) {
							// Substring match: host "a1" also matches "a10-443.pem".
							if (file.isFile() && 
							(file.getName().contains(hostIP)) &&
							(file.getName().endsWith(".pem"))) {
								// Import the Data
									String pemCertFileName = mCertsDir+ File.separator + file.getName();
									// For example, gw-8443.pem gives gw-8443.der in the same
									// directory.
									String derCertFileName = mCertsDir + File.separator + file.getName().substring(0, file.getName().indexOf(".pem")) + ".der";
									logger.info(clazz, "Importing SMX Host Certificate for : " + hostIP);
									List<String> derFiles = OpenSSLUtils.convertPEMCertstoDER( pemCertFileName, derCertFileName);
									synchronized(mKeyStore) {
									mKeyStore.importTrustCerts(derFiles,KEY_STORE_ALIAS_PASSWORD);
									}
									logger.info( clazz, "Imported Device Certificate for : " + hostIP);
									for (String fileName : derFiles) {
										FileUtils.deleteFile(fileName);
									}
							}
				}
			}
		

		/**
		 * Expects <certsDir>/<nameAddress>-<port>.pem; device "gw" on port 8443 gives gw-8443.pem,
		 * converted to gw-8443.der.
		 */
		public void addDeviceCertificate(Model.Device device) throws Exception {			
				String deviceIP = device.getNameAddress();
				String devicePort = "" + device.getPort();
				String pemCertFileName = mCertsDir + File.separator + deviceIP
								+ "-" + devicePort + ".pem";
				String derCertFileName = mCertsDir + File.separator + deviceIP
								+ "-" + devicePort + ".der";
				logger.info(clazz, "Importing Device Certificate for : " + deviceIP + ":" + devicePort);
				List<String> derFiles = OpenSSLUtils.convertPEMCertstoDER(
								pemCertFileName, derCertFileName);
				synchronized(mKeyStore) {
					mKeyStore.importTrustCerts(derFiles,KEY_STORE_ALIAS_PASSWORD);
				}
				for (String fileName : derFiles) {
					FileUtils.deleteFile(fileName);
				}
				logger.info(clazz, "Imported Device Certificate for : " + deviceIP + ":" + devicePort);
		}

		/**
		 * A path equal to the self-signed PEM re-runs the full key import. Any other file is
		 * mapped to a host key: the text before the first "-" ("gw-8443.pem" gives "gw"), or the
		 * whole name when there is no "-" or it comes first. Every .pem in the directory whose
		 * name contains that key is then imported.
		 */
		public void addCertificate(String fileName) throws Exception {			
				logger.info(clazz, "Import cert from file : " + fileName);
				File certFile = new File(fileName);
				if (certFile.exists()
								&& certFile.isFile() && certFile.canRead()) {
						String selfSignedPemFileName = mCertsDir + File.separator
										+ mCertFileName;
						File selfSignedPemFile = new File(selfSignedPemFileName);
						// File.equals compares path strings, so a relative mCertsDir never equals
						// the absolute path the watcher passes.
						if (selfSignedPemFile.equals(certFile)) {
							logger.info(clazz, "Importing Self Signed Cert");
							importSelfSignedCertificate();
						} else {
							String certFileName = certFile.getName();
							String hostIP = null;
							if (certFileName.indexOf("-") > 0) {
								hostIP = certFileName.substring(0, certFileName.indexOf("-"));
							} else {
								hostIP = certFileName;
							}
							if (hostIP != null && hostIP.trim().length() > 0) {
									logger.info(clazz,"Importing Cert for host IP"+hostIP);
									addHostCertificate(hostIP);
							}
						}
				} else {
					logger.info(clazz, "Cert File: " + fileName + " does not exist or not readable.");
				}
		}

		public void removeDeviceCertificate(Model.Device device) throws Exception
		{
				String deviceIP = device.getNameAddress();
				String devicePort = "" + device.getPort();
				logger.info(clazz, "Removing Device Certificate for : " + deviceIP + ":" + devicePort);
				// Same <nameAddress>-<port> form as the file names used by addDeviceCertificate.
				String alias = deviceIP + "-" + devicePort;
				synchronized(mKeyStore) {
					mKeyStore.removeAlias(alias);
				}
				logger.info(clazz, "Removed Device Certificate for : " + deviceIP + ":" + devicePort);
		}

		public void updateDeviceCertificate(Model.Device device) throws Exception
		{
				// An exception from the removal stops the re-add.
				removeDeviceCertificate(device);
				addDeviceCertificate(device);
		}

}
