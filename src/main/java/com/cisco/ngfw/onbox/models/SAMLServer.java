/*
 * Holds the settings of a SAML identity source as a validated bean: issuer, sign-in and sign-out
 * URLs, the issuer's CA certificate, an optional internal certificate, a request timeout, a
 * signature type and two flags. No method checks anything; getters and setters only read and write
 * fields. Every rule lives in the Bean Validation annotations, which apply only when a validator
 * runs on the object. `@Valid` carries that validation into both certificate objects.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

/* SAMLServer
 *
 * Model class for the SAMLServer.
 * This model class uses com.cisco.ngfw.onbox.models.InternalCertificate &
 * com.cisco.ngfw.onbox.models.ExternalCACertificate.
 */

public class SAMLServer extends IdentitySourceBase {

	@Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
	@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message= "VAL.shouldNotContainHTML")
	private String description;

	@NotNull
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
	@Pattern.List({
		// Only checks the prefix; "httpfoo" passes here and is left to the URL grammar below.
		@Pattern(regexp="^(http|https).*",
				message = "VAL.onlyHttpLikeUrlsAreValid"),
		@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar"),
		// standard pattern for URL
		@Pattern(regexp="^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" +
				"(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$",
				message="VAL.invalidURL")})

	@Length(min=4, max=256, message = "VAL.stringOutOfRange|{min}|{max}")
	private String samlIssuerURL;

	/**
	 * Same three patterns as the issuer URL and also required, but the length limit rises to 500.
	 */
	@NotNull
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
	@Pattern.List({
		@Pattern(regexp="^(http|https).*",
				message = "VAL.onlyHttpLikeUrlsAreValid"),
		@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar"),
		// standard pattern for URL
		@Pattern(regexp="^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" +
				"(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$",
				message="VAL.invalidURL")})

	@Length(min=4, max=500, message = "VAL.stringOutOfRange|{min}|{max}")
	private String signInURL;

	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
	@Pattern.List({
		@Pattern(regexp="^(http|https).*",
				message = "VAL.onlyHttpLikeUrlsAreValid"),
		@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar"),
		// standard pattern for URL
		@Pattern(regexp="^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" +
				"(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$",
				message="VAL.invalidURL")})
	@Length(min=4, max=500, message = "VAL.stringOutOfRange|{min}|{max}")
	private String signOutURL;

	/**
	 * Digest choices for `signatureType`; that field has no default, so it stays null unless it is
	 * set.
	 */
	public enum SAMLSignatureType {
		SHA1, SHA256, SHA384, SHA512
	}

	/**
	 * Required, and its own constraints are checked through cascading.
	 */
	@NotNull
	@Valid
	private ExternalCACertificate samlIssuerCert;

	/**
	 * Optional; its constraints are checked only when it is present.
	 */
	@Valid
	private InternalCertificate ftdCert;

	@Range(min=1, max=7200, message = "VAL.notInRange|{min}|{max}")
	private Integer requestTimeout;

	/**
	 * New instances start as true. The setter can still store false or null.
	 */
	private Boolean reAuthAtLogin = true;

	/**
	 * No default, so it reads null until set.
	 */
	private Boolean serverOnInternalNetwork;

	private SAMLSignatureType signatureType;

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getSignInURL() {
		return signInURL;
	}
	public void setSignInURL(String signInURL) {
		this.signInURL = signInURL;
	}

	public String getSignOutURL() {
		return signOutURL;
	}
	public void setSignOutURL(String signOutURL) {
		this.signOutURL = signOutURL;
	}

	public ExternalCACertificate getSamlIssuerCert() {
		return samlIssuerCert;
	}
	public void setSamlIssuerCert(ExternalCACertificate samlIssuerCert) {
		this.samlIssuerCert = samlIssuerCert;
	}

	public InternalCertificate getFtdCert() {
		return ftdCert;
	}

	public void setFtdCert(InternalCertificate ftdCert) {
		this.ftdCert = ftdCert;
	}

	public String getSamlIssuerURL() {
		return samlIssuerURL;
	}
	public void setSamlIssuerURL(String samlIssuerURL) {
		this.samlIssuerURL = samlIssuerURL;
	}

	public Integer getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(Integer requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public SAMLSignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SAMLSignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public Boolean getReAuthAtLogin() {
		return reAuthAtLogin;
	}

	public void setReAuthAtLogin(Boolean reAuthAtLogin) {
		this.reAuthAtLogin = reAuthAtLogin;
	}

	public Boolean getServerOnInternalNetwork() {
		return serverOnInternalNetwork;
	}

	public void setServerOnInternalNetwork(Boolean serverOnInternalNetwork) {
		this.serverOnInternalNetwork = serverOnInternalNetwork;
	}

}
