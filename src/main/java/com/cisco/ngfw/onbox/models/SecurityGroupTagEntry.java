/*
 * Describes one security group tag entry: the tag number and external id from ISE, plus a display
 * name. Validation requires tag and external id and keeps strings free of ';' and HTML. `equals`
 * and `hashCode` use only tag and `externalId`. Sets such as the one in `SGTDynamicObject`
 * therefore keep one entry per pair, whatever the name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * The NestedEntity implementation of a Security Group Tag (SGT) entry class.
 * Once referenced by an SGTDynamicObject, this entry references an ISE object by tag and external ID.
 */
public class SecurityGroupTagEntry extends NestedEntity implements DbEntityReference {

	//Received from ISE
	@NotNull
	private Integer tag;

	//ISE external ID
	@NotNull @Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String externalId;

	//For display purposes only. Received from ISE.
	@Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
	@Pattern(regexp="^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String name;

	/**
	 * Leaves every field null, so validation fails until tag and `externalId` are set.
	 */
	public SecurityGroupTagEntry() {

	}

	/**
	 * Stores the values as given, with no checks; the rules are enforced only when validation
	 * runs.
	 */
	public SecurityGroupTagEntry(Integer tag, String externalId, String name) {
		this.tag = tag;
		this.externalId = externalId;
		this.name = name;
	}

	public Integer getTag() {
		return tag;
	}
	public void setTag(Integer tag) {
		this.tag = tag;
	}

	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null and objects of other types are never equal. Because of `instanceof`, subclasses can
	 * compare equal too.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) return false;
		if (!(o instanceof SecurityGroupTagEntry)) return false;
		SecurityGroupTagEntry entry = (SecurityGroupTagEntry)o;

		// Compares in a null-safe way, and two null tags count as a match. For example, (5, "a",
		// "x") equals (5, "a", "y"), but not (5, "b", "x").
		boolean isTagMatch = (tag == null) ? (entry.getTag() == null) : (tag.equals(entry.getTag()));
		boolean isRefMatch = (externalId == null) ? (entry.getExternalId() == null) : (externalId.equals(entry.getExternalId()));

		return isTagMatch && isRefMatch;
	}

	/**
	 * Hashes the same two fields that `equals` compares, so equal entries share a hash. Changing
	 * tag or `externalId` while an entry sits in a hash set leaves it stored under the old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(tag, externalId);
	}
}
