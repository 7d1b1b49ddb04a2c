/*
 * Translates a CertificateStatus into one command token per certificate check for export. Only the
 * status's validity choice is read: valid takes its token, missing_cert_chain always takes ANY's
 * token, and the other nine flags all share one derived token. The no-arg constructor runs no
 * initialization, so every field stays null until a setter is called.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ssl.CertificateStatus;

public class CertificateStatusData implements SqliteObjectData {

	
	public CertificateStatusData() {
	}
	
	public CertificateStatusData(CertificateStatus certificateStatus) {
		initAttributes(certificateStatus);
	}
	
	private String revoked = null;
	private String invalid_certificate = null;
	private String invalid_crl = null;
	private String invalid_issuer = null;
	private String missing_cert_chain = null;
	private String self_signed = null;
	private String valid = null;
	private String not_yet_valid = null;
	private String expired = null;
	private String invalid_signature = null;
	private String server_mismatch = null;
	
	private void initAttributes(CertificateStatus certificateStatus) {
		// getIsValid() must be non-null; its token is also compared below to pick the shared
		// token.
		valid = certificateStatus.getIsValid().getCommandToken();
		// Set to ANY regardless of the input, so this check is never constrained by the validity
		// choice.
		missing_cert_chain = CertificateStatus.CertificateStatusChoice.ANY.getCommandToken();
		// every failure flag takes the inverse of "valid", or ANY when the certificate must not be valid
		String commandToken = certificateStatus.getIsValid().getInvertedChoice().getCommandToken();
		// Compares command-token strings rather than enum constants, so the branch is taken
		// whenever valid's token equals NO's.
		if(valid.equals(CertificateStatus.CertificateStatusChoice.NO.getCommandToken()))
		{
			commandToken = CertificateStatus.CertificateStatusChoice.ANY.getCommandToken();
		}
		// Each of these nine fields gets the same token string; missing_cert_chain is left out and
		// keeps ANY.
		revoked = commandToken;
		invalid_certificate = commandToken;
		invalid_crl = commandToken;
		invalid_issuer = commandToken;
		self_signed = commandToken;
		not_yet_valid = commandToken;
		expired = commandToken;
		invalid_signature = commandToken;
		server_mismatch = commandToken;
	}

	public String getRevoked() {
		return revoked;
	}

	public void setRevoked(String revoked) {
		this.revoked = revoked;
	}

	public String getInvalid_certificate() {
		return invalid_certificate;
	}

	public void setInvalid_certificate(String invalid_certificate) {
		this.invalid_certificate = invalid_certificate;
	}

	public String getInvalid_crl() {
		return invalid_crl;
	}

	public void setInvalid_crl(String invalid_crl) {
		this.invalid_crl = invalid_crl;
	}

	public String getInvalid_issuer() {
		return invalid_issuer;
	}

	public void setInvalid_issuer(String invalid_issuer) {
		this.invalid_issuer = invalid_issuer;
	}

	public String getMissing_cert_chain() {
		return missing_cert_chain;
	}

	public void setMissing_cert_chain(String missing_cert_chain) {
		this.missing_cert_chain = missing_cert_chain;
	}

	public String getSelf_signed() {
		return self_signed;
	}

	public void setSelf_signed(String self_signed) {
		this.self_signed = self_signed;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getNot_yet_valid() {
		return not_yet_valid;
	}

	public void setNot_yet_valid(String not_yet_valid) {
		this.not_yet_valid = not_yet_valid;
	}

	public String getExpired() {
		return expired;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public String getInvalid_signature() {
		return invalid_signature;
	}

	public void setInvalid_signature(String invalid_signature) {
		this.invalid_signature = invalid_signature;
	}

	public String getServer_mismatch() {
		return server_mismatch;
	}

	public void setServer_mismatch(String server_mismatch) {
		this.server_mismatch = server_mismatch;
	}
}
