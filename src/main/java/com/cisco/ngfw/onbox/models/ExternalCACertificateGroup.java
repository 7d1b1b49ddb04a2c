/*
 * Group of external CA certificates that implements SSLPolicyCertificate, as single certificates
 * do, and serializes its set under the JSON key objects. It adds a description of at most 512
 * characters with no semicolon or HTML, and a system-defined flag that starts false.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyCertificate;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * SSL CA Certificate object group containing a list of {@link ExternalCACertificate}
 *
 */
@EOTypeInfo(eoType = "ObjectGroup")
public class ExternalCACertificateGroup extends ConfigEntity implements ExportToSqlite, SSLPolicyCertificate {
    private static final int DESC_MAX_LENGTH = 512;

    /**
     * The TreeSet keeps the certificates sorted and treats entries that compare equal as
     * duplicates. ExternalCACertificate must be Comparable, or adding one throws
     * ClassCastException.
     */
    @JsonProperty("objects")
	private SortedSet<ExternalCACertificate> certificates = new TreeSet<ExternalCACertificate>();

    /**
     * For example, a;b fails the semicolon pattern and 513 characters fail the length check; null
     * passes both the length and pattern checks.
     */
    @Length(max = DESC_MAX_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    private Boolean isSystemDefined = Boolean.FALSE;

    public SortedSet<ExternalCACertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(SortedSet<ExternalCACertificate> certificates) {
        this.certificates = certificates;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }
}
