/*
 * Defines the shared, graph-persisted state of a certificate: the certificate body and private key
 * as EncryptedString values, a passphrase that is never persisted, and issuer, subject and
 * validity details as plain strings. None of the setters check their input. The validation
 * annotations on the fields and on getName take effect only when a bean validator runs over the
 * object, and they report message keys such as VAL.containsInvalidChar. Concrete certificate types
 * extend this abstract class, and toString is overridden so that reflective output leaves out the
 * key material.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Transient;

/**
 * Certificate entity
 */

@NodeEntity
public abstract class CertificateBase extends ConfigEntity implements Certificate {
    /**
     * Single source for the name length limit; the validation annotation on getName and
     * getNameMaxLength both read it, so changing it moves both.
     */
    private static final int NAME_MAX_LENGTH = 128;

    /**
     * Certificate body kept as an EncryptedString rather than plain text.
     */
    private EncryptedString cert;

    /**
     * Private key kept as an EncryptedString; may be absent for certificates that carry no key.
     */
    private EncryptedString privateKey;

    @Transient
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String passPhrase;

    /**
     * Every descriptive field below uses the same pair of checks: no HTML, and no semicolon
     * anywhere. The pattern is a negative lookahead per character, so "a;b" fails while an empty
     * string passes.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerCommonName;

    /**
     * The country fields have no length or code check, so any string free of semicolons and HTML
     * passes, including a full country name.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerCountry;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerLocality;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerOrganization;

    /**
     * Organization unit fields follow the same rule, so a value such as "Eng;Ops" is rejected and
     * has to be entered without the semicolon.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerOrganizationUnit;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String issuerState;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectCommonName;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectCountry;

    /**
     * The pattern rejects every semicolon, so a distinguished name written with semicolon
     * separators fails validation. One that uses commas, such as "CN=a,O=b", passes.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectDistinguishedName;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectLocality;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectOrganization;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectOrganizationUnit;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String subjectState;

    /**
     * Dates are held as strings, so the same semicolon and HTML checks apply to them; no date
     * format is enforced here.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String validityStartDate;

    /**
     * This is validated separately from validityStartDate, and nothing here checks that the end
     * comes after the start.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String validityEndDate;

    /**
     * Defaults to FALSE, so a certificate counts as user-created unless something sets it
     * otherwise.
     */
    private Boolean isSystemDefined = Boolean.FALSE;



    /**
     * Lets other code validate names against the same limit without reaching the private constant.
     */
    public static int getNameMaxLength() {
        return NAME_MAX_LENGTH;
    }

    /**
     * Overrides getName only to attach certificate-specific validation: required, at most 128
     * characters, and starting with a letter, digit or underscore. Later characters may also be
     * dot, plus or hyphen, so "my.cert-1" passes and ".cert" fails.
     */
    @Override
    @NotNull(message = "VAL.nullValue")
    @Length(max = NAME_MAX_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        // Returns the inherited field as is. A null name fails @NotNull, and a 129-character name
        // fails @Length even when it matches the pattern.
        return this.name;
    }

    public EncryptedString getCert() {
        // Returns the stored EncryptedString object itself; this class neither decrypts nor copies
        // it.
        return cert;
    }

    public void setCert(EncryptedString cert) {
        this.cert = cert;
    }

    public EncryptedString getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(EncryptedString privateKey) {
        // Accepts null without any check, which clears a previously stored key.
        this.privateKey = privateKey;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
        // The field is transient, so a passphrase set here is not written with the node and lasts
        // only as long as this object.
        this.passPhrase = passPhrase;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        // Like every setter here, this stores the value unchecked. A string containing ';' is
        // rejected only when validation runs later.
        this.issuerCommonName = issuerCommonName;
    }

    public String getIssuerCountry() {
        return issuerCountry;
    }

    public void setIssuerCountry(String issuerCountry) {
        this.issuerCountry = issuerCountry;
    }

    public String getIssuerLocality() {
        return issuerLocality;
    }

    public void setIssuerLocality(String issuerLocality) {
        this.issuerLocality = issuerLocality;
    }

    public String getIssuerOrganization() {
        return issuerOrganization;
    }

    public void setIssuerOrganization(String issuerOrganization) {
        this.issuerOrganization = issuerOrganization;
    }

    public String getIssuerOrganizationUnit() {
        return issuerOrganizationUnit;
    }

    public void setIssuerOrganizationUnit(String issuerOrganizationUnit) {
        this.issuerOrganizationUnit = issuerOrganizationUnit;
    }

    public String getIssuerState() {
        return issuerState;
    }

    public void setIssuerState(String issuerState) {
        this.issuerState = issuerState;
    }

    public String getSubjectCommonName() {
        return subjectCommonName;
    }

    public void setSubjectCommonName(String subjectCommonName) {
        this.subjectCommonName = subjectCommonName;
    }

    public String getSubjectCountry() {
        return subjectCountry;
    }

    public void setSubjectCountry(String subjectCountry) {
        this.subjectCountry = subjectCountry;
    }

    public String getSubjectDistinguishedName() {
        return subjectDistinguishedName;
    }

    public void setSubjectDistinguishedName(String subjectDistinguishedName) {
        this.subjectDistinguishedName = subjectDistinguishedName;
    }

    public String getSubjectLocality() {
        return subjectLocality;
    }

    public void setSubjectLocality(String subjectLocality) {
        this.subjectLocality = subjectLocality;
    }

    public String getSubjectOrganization() {
        return subjectOrganization;
    }

    public void setSubjectOrganization(String subjectOrganization) {
        this.subjectOrganization = subjectOrganization;
    }

    public String getSubjectOrganizationUnit() {
        return subjectOrganizationUnit;
    }

    public void setSubjectOrganizationUnit(String subjectOrganizationUnit) {
        this.subjectOrganizationUnit = subjectOrganizationUnit;
    }

    public String getSubjectState() {
        return subjectState;
    }

    public void setSubjectState(String subjectState) {
        this.subjectState = subjectState;
    }

    public String getValidityStartDate() {
        return validityStartDate;
    }

    public void setValidityStartDate(String validityStartDate) {
        this.validityStartDate = validityStartDate;
    }

    public String getValidityEndDate() {
        return validityEndDate;
    }

    public void setValidityEndDate(String validityEndDate) {
        this.validityEndDate = validityEndDate;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        // Takes a Boolean, so null can replace the FALSE default. Code that unboxes the result of
        // getIsSystemDefined into a boolean then throws.
        this.isSystemDefined = isSystemDefined;
    }

    /**
     * Reflection-based output lists every field except the passphrase and the private key.
     */
    @Override
    public String toString() {
        // The excluded names are matched against field names as strings. Renaming passPhrase or
        // privateKey without updating these strings would put that field back into the output.
        return ReflectionToStringBuilder.toStringExclude(this, "passPhrase", "privateKey");
    }
}
