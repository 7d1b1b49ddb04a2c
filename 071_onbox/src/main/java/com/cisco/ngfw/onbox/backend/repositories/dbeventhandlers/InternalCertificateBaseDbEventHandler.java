/*
 * Shared before-write logic for internal certificates. On create, a missing certificate type is
 * filled with UPLOAD, and the entity is rejected if the type is still null. For SELFSIGNED, a key
 * pair and a five-year self-signed certificate are generated. Then the common certificate step
 * runs and the private key is encrypted. On edit, an unmasked private key is encrypted, while a
 * masked one takes the encrypted key already stored under the same UUID. Subclasses supply
 * getCertificateFromDB and may set caExtension.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.CertificateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.utils.CertUtils;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal certificate based out common event handler factory , containing
 * common internal certificate validation before db events Eg: self-signed
 * certificate generation , encryption and editing of private key
 */
public abstract class InternalCertificateBaseDbEventHandler
		extends CertificateBaseDbEventHandler {

	private static Logger logger = LoggerFactory.getLogger(
			InternalCertificateBaseDbEventHandler.class);
	/**
	 * Number of calendar years added to the current time to give the validity end of a generated
	 * self-signed certificate.
	 */
	static final int FIVE_YEARS = 5;

	/**
	 * Passed to the certificate generator to decide whether generated certificates carry the CA
	 * extension. It stays false unless a subclass sets it.
	 */
	protected boolean caExtension = false;

	@Override
	public void beforeCreateCertificate(CertificateBase entity,
			RepositoryParam repositoryParam) {
		InternalCertificateBase internalCertificateBase = (InternalCertificateBase) entity;
		// Runs before the null check, so a certificate arriving without a type is first defaulted
		// to UPLOAD by the override below.
		handleDbEventsDuringUpgrade(internalCertificateBase, repositoryParam);
		if (null == internalCertificateBase.getCertType()) {
			logger.error("Certificate Type should be provided.");
			throw new ApplicationException("VAL.certTypeEmpty");
		}
		if (internalCertificateBase
				.getCertType() == InternalCertificateType.SELFSIGNED) {
			// The key and certificate are generated before the base create step, so that step
			// receives an entity that already holds the new PEM key and certificate.
			generateSelfSignedCert(entity);
		}
		super.beforeCreateCertificate(entity, repositoryParam);
		// Encryption comes last, so the base step above works on the key as set on the entity,
		// before it is encrypted.
		encryptKey(entity);
	}

	@Override
	protected void handleDbEventsDuringUpgrade(CertificateBase certificateBase,
			RepositoryParam repositoryParam) {
		InternalCertificateBase internalCertificateBase = (InternalCertificateBase) certificateBase;
		if (null == internalCertificateBase.getCertType()) {
			internalCertificateBase.setCertType(InternalCertificateType.UPLOAD);
		}
		super.handleDbEventsDuringUpgrade(certificateBase, repositoryParam);
	}

	@Override
	public void beforeEditCertificate(CertificateBase entity,
			RepositoryParam repositoryParam) {
		super.beforeEditCertificate(entity, repositoryParam);
		// When the incoming key is masked, the encrypted value from the stored certificate with
		// the same UUID is copied over instead of encrypting the mask. Any unmasked key is treated
		// as a new value and encrypted.
		if (!entity.getPrivateKey().isMasked()) {
			encryptKey(entity);
		} else {
			CertificateBase certificateFromDB = getCertificateFromDB(
					entity.getUuid(), repositoryParam);
			entity.getPrivateKey().setEncryptedString(
					certificateFromDB.getPrivateKey().getEncryptedString());
		}

	}

	/**
	 * Validity runs from the current instant to the same instant five calendar years later.
	 * Subject and issuer are the same DN, which makes the certificate self-signed. The private key
	 * is stored as PEM before the certificate is generated and set.
	 */
	private void generateSelfSignedCert(CertificateBase entity) {
		String subjectDN = CertificateUtils.generateSubjectDNString(entity);
		Date validityStartData = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(validityStartData);
		calendar.add(Calendar.YEAR, FIVE_YEARS);
		Date validityEndDate = calendar.getTime();
		KeyPair keyPair = CertUtils.generateKeyPair();
		entity.setPrivateKey(
				CertificateUtils.getPEMFormattedRSAPrivateKey(keyPair.getPrivate()));

		X509Certificate x509Certificate = CertUtils
				.generateSelfSignCertificate(keyPair, subjectDN, subjectDN,
						validityStartData, validityEndDate, caExtension);
		entity.setCert(
				CertificateUtils.getPEMFormattedCertString(x509Certificate));
	}

}
