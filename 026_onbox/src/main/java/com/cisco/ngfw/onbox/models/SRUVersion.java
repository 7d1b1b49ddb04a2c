/*
 * Holds the version strings of an SRU record as a config entity, and uses sruVersion as the
 * entity's name. Each string field carries the same checks, rejecting semicolons and HTML.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

public class SRUVersion extends ConfigEntity implements ExternalData {
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String sruVersion;

	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String modulesVersion;

	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String lastSuccessSRUDate;

	/**
	 * Starts as an empty string, so the getter returns that rather than null until a value is set.
	 */
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String soMd5Checksum = "";

	/**
	 * Jackson leaves modulesVersion out of its JSON mapping, but Java code can still set and read
	 * it.
	 */
	@JsonIgnore
	public String getModulesVersion() {
		return modulesVersion;
	}

	public void setModulesVersion(String modulesVersion) {
		this.modulesVersion = modulesVersion;
	}

	public String getSoMd5Checksum() {
		return soMd5Checksum;
	}

	public String getLastSuccessSRUDate() {
		return lastSuccessSRUDate;
	}

	public void setLastSuccessSRUDate(String lastSuccessSRUDate) {
		this.lastSuccessSRUDate = lastSuccessSRUDate;
	}

	public String getSruVersion() {
		return sruVersion;
	}

	public void setSruVersion(String sruVersion) {
		this.sruVersion = sruVersion;
	}

	public void setSoMd5Checksum(String soMd5Checksum) {
		this.soMd5Checksum = soMd5Checksum;
	}

	/**
	 * The name is the sruVersion value. The same checks sit on this getter so that validation also
	 * applies them to the name property.
	 */
	@Override
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	public String getName() {
		return sruVersion;
	}
}
