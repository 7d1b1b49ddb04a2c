/*
 * Wraps a JKS keystore backed by one file. The constructor loads the file if it is readable, or
 * else creates and saves an empty store. Each import or removal edits the in-memory KeyStore, then
 * rewrites the whole file with the same store password. Private keys are read as PKCS#8 DER RSA,
 * and certificates as X.509 through a CertificateFactory; an existing entry under the same alias
 * is deleted before the new one is set. The class takes no lock itself; SMXKeyStoreManager wraps
 * its calls in synchronized blocks on the instance.
 */
package com.cisco.smx.ssl;

import com.cisco.smx.common.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMXKeyStore {
		String fileName = null;
		String password = null;
		/**
		 * In-memory store that every mutator edits before writing it back to fileName; getKeyStore
		 * hands out this same object, so callers see later changes.
		 */
		KeyStore keyStore = null;
		String clazz = SMXKeyStore.class.getName();
		private static Logger logger = LoggerFactory.getLogger(SMXKeyStore.class);
		
		public SMXKeyStore(String fileName, String password)
						throws KeyStoreException, NoSuchProviderException,
						CertificateException, FileNotFoundException, NoSuchAlgorithmException,
						IOException {
				this.fileName = fileName;
				this.password = password;
				FileInputStream fis = null;     
				FileOutputStream fos = null;     
				try {
						File keyStoreFile = new File(this.fileName);
						// getInstance throws NoSuchProviderException if the SUN provider is not
						// installed.
						keyStore = java.security.KeyStore.getInstance("JKS", "SUN");
						// A file that exists but cannot be read falls into the else branch;
						// FileOutputStream truncates it and a fresh empty store is written over
						// it.
						if (keyStoreFile.exists() && keyStoreFile.canRead()) {
								fis = new FileInputStream(this.fileName);
								keyStore.load(fis,password.toCharArray() );
								logger.info(clazz, "Keystore Loaded from : " + this.fileName);
						} else {
								fos = new FileOutputStream(this.fileName);
								// load(null, ...) initialises an empty keystore, which must happen
								// before store can be called.
								keyStore.load(null,password.toCharArray());
								keyStore.store(fos, this.password.toCharArray());
								logger.info(clazz, "Keystore Created in : " + this.fileName);
						}
				} finally {
						if(fis != null) {
							fis.close();
						}
						if (fos != null) {
						  	fos.close();
						}
				}
		}

		/**
		 * Reads the keystore file into memory and returns it as a byte stream, so the caller gets
		 * the file as saved at this call, not the live KeyStore.
		 */
		public InputStream asInputStream() throws FileNotFoundException,IOException {
				FileInputStream fis = null; 	
				byte[] data = null;
				try { 	
						File file = new File(fileName);
						long length = file.length();
						fis = new FileInputStream(file);
						data = new byte[(int)length];
						fis.read(data);
				} catch(FileNotFoundException ex) {
					throw ex;
     			 } catch(IOException ex) {
					throw ex;
    			 } finally {
					if (fis != null) {
						fis.close();
					}
					fis = null;
    			 }
				return new ByteArrayInputStream(data);
		}


		/**
		 * toCharArray returns a new array on each call.
		 */
		public char[] getKeyStorePassword() {
				return password.toCharArray();
		}

		/**
		 * Builds a key entry under keyAlias, protected by keyPassword: the private key from
		 * keyFileName, and the chain from certFiles in list order. setKeyEntry treats the first
		 * certificate as the one for this key, so certFiles must start with it.
		 */
		public void importPrivateKeyCert(String keyFileName, List<String> certFiles, 
						String keyAlias,String keyPassword) throws
								IOException, NoSuchAlgorithmException,
								InvalidKeySpecException, CertificateException, KeyStoreException {
				logger.info(clazz, "Add Key : " + keyAlias + " alias to KeyStore  : " + fileName);
				FileOutputStream fos = null;
				InputStream keyIs = null;
				try {
						keyIs = FileUtils.loadFileFromPath(keyFileName, null);
						byte[] key = new byte[keyIs.available()];
						keyIs.read(key, 0, keyIs.available());
						KeyFactory kf = KeyFactory.getInstance("RSA");
						PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec (key);
						PrivateKey privateKey = kf.generatePrivate (keysp);	
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						List<Certificate> certColl  = new ArrayList<Certificate>();
						
						InputStream certstream = null;	
						
						// A certificate that fails to parse throws out of the method before any
						// entry is set, so the keystore is neither changed nor saved.
						for (String certFile : certFiles) {
							try {
							certstream = FileUtils.loadFileFromPath(certFile, null); 		
							Certificate cert = cf.generateCertificate(certstream);
							if (cert != null)
								certColl.add(cert);
							} 
							finally {
							  if (certstream != null) {
	  						 	certstream.close();
	  							certstream = null;
							 }
							} 
						}
						// With no certificates the key entry is not set, but the store is still
						// written below.
						if (certColl != null && certColl.size() > 0) {
							Certificate[] certs = new Certificate[certColl.size()];
							certColl.toArray(certs);
							// The old entry is deleted first, so re-importing under the same alias
							// replaces it.
							if (keyStore.containsAlias(keyAlias)) {
									logger.info(clazz, "Deleting : " + keyAlias + " alias from KeyStore  : " + fileName);
									keyStore.deleteEntry(keyAlias);
							}
							keyStore.setKeyEntry(keyAlias,privateKey,keyPassword.toCharArray(), certs);
						}
					logger.info(clazz, "Storing KeyStore : " + fileName);
					// Opening the FileOutputStream truncates the file, and store then writes every
					// entry, including those added by other methods.
					fos = new FileOutputStream(fileName);
					keyStore.store(fos, password.toCharArray());
				}
				finally {
						if (fos != null) {
								fos.close();
						}
						if (keyIs != null) {
								keyIs.close();
						}
					}
		}

		/**
		 * Parses every certificate in certFileName but stores only the first as a trusted
		 * certificate entry under keyAlias; keyPassword is not read. An empty file yields a
		 * zero-length array, so certs[0] throws ArrayIndexOutOfBoundsException before the store
		 * changes.
		 */
		public void importTrustCert(String certFileName, String keyAlias,
						String keyPassword) throws CertificateException,
								KeyStoreException, IOException, NoSuchAlgorithmException {
				logger.info(clazz, "Add Trusted Certificate : " + keyAlias + " alias to KeyStore  : " + fileName);
				FileOutputStream fos = null;
				InputStream certstream = null;
				try {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						certstream = FileUtils.loadFileFromPath(certFileName, null);		
						Collection<? extends Certificate> c = cf.generateCertificates(certstream);
						Certificate[] certs = new Certificate[c.toArray().length];
						
						// With exactly one certificate, the file is opened again and parsed with
						// generateCertificate.
						if (c.size() == 1) {
							certstream = FileUtils.loadFileFromPath(certFileName, null);		
							Certificate cert = cf.generateCertificate(certstream);
							certs[0] = cert;
						} else {
							certs = c.toArray(certs);
						}	
						if (keyStore.containsAlias(keyAlias)) {
							keyStore.deleteEntry(keyAlias);
						}
						keyStore.setCertificateEntry(keyAlias,certs[0]);
						logger.info(clazz, "Storing KeyStore : " + fileName);
						fos = new FileOutputStream(fileName);
						keyStore.store(fos, password.toCharArray());
				}
				finally {
						if (fos != null) {
								fos.close();
						}
						if (certstream != null) {
								certstream.close();
						}
				}
		}

		/**
		 * Imports the first certificate of each file as a trusted entry whose alias is the file
		 * name without its directory; for example, /certs/gw-8443.der gives the alias gw-8443.der.
		 * keyPassword is not read.
		 */
		public void importTrustCerts(List<String> certFiles, String keyPassword) throws
								CertificateException, KeyStoreException,
								IOException,NoSuchAlgorithmException {

			FileOutputStream fos = null;
			InputStream certstream = null;
			try {
				for (String certFile : certFiles)	{	
					logger.info(clazz,"Importting Certificate : " + certFile);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					certstream = FileUtils.loadFileFromPath(certFile, null);		
					Certificate cert = cf.generateCertificate(certstream);
					String keyAlias = new File(certFile).getName();
					if (keyStore.containsAlias(keyAlias)) {
						keyStore.deleteEntry(keyAlias);
					}

					keyStore.setCertificateEntry(keyAlias,cert);
					// The file is rewritten after every certificate, so certificates before a
					// failing file stay saved.
					fos = new FileOutputStream(fileName);
					keyStore.store(fos, password.toCharArray());
				}
			}
			finally {
						if (fos != null) {
								fos.close();
						}
						if (certstream != null) {
								certstream.close();
						}
				}
		}

		public KeyStore getKeyStore() {
				return keyStore;
		}

		/**
		 * Deletes the alias and rewrites the file with the constructor's password.
		 */
		public void removeAlias(String alias) throws KeyStoreException,
								IOException, CertificateException, NoSuchAlgorithmException {
				FileOutputStream fos = null;
				try {
						keyStore.deleteEntry(alias);
						logger.info(clazz, "Storing KeyStore : " + fileName);
						fos = new FileOutputStream(fileName);
						keyStore.store(fos, password.toCharArray());
				}
				finally {
						if (fos != null) {
						  	 fos.close();
						}
				}
		}
}
