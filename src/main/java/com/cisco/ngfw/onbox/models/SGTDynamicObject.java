/*
 * Groups a set of security group tag entries with an optional description, for use in rule
 * conditions. The set starts as an empty `HashSet` and must not be null when validated. Each entry
 * is checked through `@Valid`. Set membership relies on `SecurityGroupTagEntry` equality, which
 * ignores the name. The getter returns the live set, so callers change it in place.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * A container class for Security Group Tag (SGT) buckets.
 * This group of tags is used in condition properties of rules.
 */
public class SGTDynamicObject extends ConfigEntity implements DynamicObject {

	/**
	 * Same description rules as elsewhere: at most 200 characters, no ';', no HTML, and null
	 * allowed.
	 */
	@Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
	@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message= "VAL.shouldNotContainHTML")
    private String description;

	@Valid @NotNull
	private Set<SecurityGroupTagEntry> tags = new HashSet<>();

	public Set<SecurityGroupTagEntry> getTags() {
		return tags;
	}

	public void setTags(Set<SecurityGroupTagEntry> tags) {
		this.tags = tags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
