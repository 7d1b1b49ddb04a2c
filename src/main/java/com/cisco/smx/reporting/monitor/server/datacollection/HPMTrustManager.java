/*
 * Decides whether a device's TLS server certificate chain is accepted. When certificate validation
 * is switched on in the communication properties and a device ID was given, every certificate the
 * device presents must be within its validity period and equal to a certificate stored in the
 * server key store under an alias naming the device's address and port. The device comes from the
 * device inventory and the key store from the event system's SSL context factory. Any mismatch
 * ends the handshake with a CertificateException; with validation off, or with no device ID, any
 * chain is accepted.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.communication.CommunicationTrustManager;
import com.cisco.smx.reporting.monitor.server.common.HPMCommunicationProperties;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HPMTrustManager implements the common communication trust manager interface that
 * will perform server certificate validation only if the server property for certificate
 * validation is enabled.
 *
 */
public class HPMTrustManager implements CommunicationTrustManager {
	
	private static Logger logger = LoggerFactory.getLogger(HPMTrustManager.class);
	private static final String clazz = HPMTrustManager.class.getName();
	/**
	 * -1 means no device is known, and checkServerTrusted then skips validation.
	 */
	private long deviceId = -1;
	
	/**
	 * Constructor.
	 * @param deviceId
	 */
	public HPMTrustManager(long deviceId) {
		super();
		this.deviceId = deviceId;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Not required
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType)
			throws CertificateException {
		// Read on every call rather than stored in the instance.
		boolean certValidationEnabled = HPMCommunicationProperties.isASACertValidationEnabled();
		logger.debug(clazz, "Certification validation enabled = ", certValidationEnabled, null);
		
		if (certValidationEnabled) {
			if (deviceId == -1) {
				//do not do any certificate validation since we do not have a deviceId
			} else {
				Model.Device device = DeviceInventory.getInstance().getDeviceByDeviceId(deviceId);


                // Presented certificates are removed from this copy as they are matched; whatever
                // is left at the end had no equal certificate under any matching alias.
                List<X509Certificate> unmatchedDeviceCerts = new ArrayList<X509Certificate>();
				for (X509Certificate cert : certificates) {
					unmatchedDeviceCerts.add(cert);
				}

				try {

					KeyStore keyStore = EvEventSystem.getInstance().getSslContextFactory().getKeyStoreManager().getKeyStore();
					
					Enumeration<String> aliases = null;
					try {
						aliases = keyStore.aliases();
					} catch (KeyStoreException e) {
						logger.error(clazz, "KeyStore is not initialized", e);
						throw new CertificateException("KeyStore is not initialized");
					}
					
					
					boolean serverHasDevCertificate = false;
					// Aliases are matched against this address-port key; for example, address fw1
					// and port 443 give fw1-443.
					String deviceKey = device.getNameAddress() + "-" + device.getPort();
					
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						Certificate devCertOnServer = null;
							
						// Several aliases may match, and each one's certificate is compared with
						// the presented certificates that are still unmatched.
						if (aliasMatchesDeviceKey(alias, deviceKey)) {
							serverHasDevCertificate = true;
							
							try {
								devCertOnServer = keyStore.getCertificate(alias);
							} catch (KeyStoreException e) {
								logger.error(clazz, "Failed to get device certificate from KeyStore", e);
								throw new CertificateException("Failed to get certificate from KeyStore for device " + device.getNameAddress() + " with UID " + device.getUid());
							}
							
							for (Iterator<X509Certificate> certIter = unmatchedDeviceCerts.iterator(); certIter.hasNext(); ) {
								X509Certificate cert = certIter.next();
								// Runs before the comparison, so an expired or not yet valid
								// certificate fails the handshake even if the server stores it;
								// checkValidity throws a CertificateException subclass.
								cert.checkValidity();
								if (cert.equals(devCertOnServer)) {
									logger.debug(clazz, "Certificates matched");
									certIter.remove();
								}
							}
						}
					}
					
					// Fails when no alias matched the device or when any presented certificate was
					// left unmatched, so a chain with a single unknown certificate is rejected.
					if (! serverHasDevCertificate || ! unmatchedDeviceCerts.isEmpty()) {
						logger.error(clazz, "Device: " + device.getHostname() + ", IP Address: " + device.getNameAddress() + ", Device ID: " + device.getUid());
						if (! serverHasDevCertificate) {
							logger.error(clazz, "Device certificate not found in the server");
						}
						if (! unmatchedDeviceCerts.isEmpty()) {
							logger.error(clazz, "Some of the device certs are not available in server.");
						}
						for (X509Certificate cert : unmatchedDeviceCerts) {
							logger.error(clazz, cert);
						}
						throw new CertificateException("Certification validation failed: certificates do not match");
					}

				}catch (CertificateException ex) {
				
					// Fallback name for the log when the key store failed before the device was
					// used or the inventory had no entry.
					String devName = "Id-" + deviceId;
					
					if (device != null) {
						devName = device.getHostname();
					}
					
					logger.debug(clazz, "checkServerTrusted with ", (certificates.length + " certificates for device=" + devName), ex);
				
					String msg = ex.getMessage();
					if(ex != null) {
				        logger.error(clazz,"SSL Handshake Error occured while certificate validation : " + msg);
				        // Rethrown so the TLS layer aborts the handshake; the catch only adds
				        // logging.
				        throw ex;
				    }
				} 
			}
		}
	}

	/**
	 * Returns true if the alias holds the device key as a whole address-port token,
	 * not as part of a longer address or port.
	 */
	private static boolean aliasMatchesDeviceKey(String alias, String deviceKey) {
		// Every occurrence is tried, not just the first: for key fw1-443, alias dev_fw1-443
		// matches, while xfw1-443 fails because a letter comes before the key and fw1-4430 fails
		// because a digit follows it.
		int idx = alias.indexOf(deviceKey);
		while (idx >= 0) {
			int end = idx + deviceKey.length();
			boolean startOk = idx == 0 || !isAddressChar(alias.charAt(idx - 1));
			// Only a digit is rejected after the key, so a suffix such as .pem or _old still
			// matches.
			boolean endOk = end == alias.length() || !Character.isDigit(alias.charAt(end));
			if (startOk && endOk) {
				return true;
			}
			// Searching again one character later also finds overlapping occurrences.
			idx = alias.indexOf(deviceKey, idx + 1);
		}
		return false;
	}

	private static boolean isAddressChar(char c) {
		// A hyphen counts as part of an address, so asa-fw1-443 does not match the key fw1-443,
		// while an underscore or a start-of-alias position does.
		return Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '-';
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] acceptedIssuers = new X509Certificate[3];
		return acceptedIssuers;		
	}
}
