/*
 * Holds the last feed update date and three checksum strings as a model entity, where each field
 * must pass the same no-semicolon pattern and the NgfwSafeHtml check, but only the date is read
 * from or written to JSON.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

/**
 * Tracks the last feed download.
 */
public class SecurityIntelligenceFeedsInfo extends ManagementEntity {

	/**
	 * Rejects ';'. Null passes.
	 */
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String lastFeedsUpdateDate;

	/**
	 * Excluded from JSON but still validated and stored.
	 */
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@JsonIgnore
	private String lastFeedsUpdateChecksum;

	/**
	 * Follows the same rules as lastFeedsUpdateChecksum; the pattern also fails a value with a
	 * line break, since '.' does not match newlines, so "a\nb" is rejected.
	 */
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@JsonIgnore
	private String networkAndUrlFeedsUpdateChecksum;

	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@JsonIgnore
	private String dnsFeedsUpdateChecksum;

	public String getLastFeedsUpdateDate() {
		return lastFeedsUpdateDate;
	}

	/**
	 * Stores the value unchecked: "a;b" is accepted here and only fails when Bean Validation runs
	 * over the object.
	 */
	public void setLastFeedsUpdateDate(String lastFeedsUpdateDate) {
		this.lastFeedsUpdateDate = lastFeedsUpdateDate;
	}

	public String getLastFeedsUpdateChecksum() {
		return lastFeedsUpdateChecksum;
	}

	/**
	 * Jackson skips this setter too, because of the field's JsonIgnore, so a request body cannot
	 * set the checksum.
	 */
	public void setLastFeedsUpdateChecksum(String lastFeedsUpdateChecksum) {
		this.lastFeedsUpdateChecksum = lastFeedsUpdateChecksum;
	}

	public String getNetworkAndUrlFeedsUpdateChecksum() {
		return networkAndUrlFeedsUpdateChecksum;
	}

	public void setNetworkAndUrlFeedsUpdateChecksum(String networkAndUrlFeedsUpdateChecksum) {
		this.networkAndUrlFeedsUpdateChecksum = networkAndUrlFeedsUpdateChecksum;
	}

	public String getDnsFeedsUpdateChecksum() {
		return dnsFeedsUpdateChecksum;
	}

	/**
	 * Like the other setters, this stores the value without validation.
	 */
	public void setDnsFeedsUpdateChecksum(String dnsFeedsUpdateChecksum) {
		this.dnsFeedsUpdateChecksum = dnsFeedsUpdateChecksum;
	}
}
