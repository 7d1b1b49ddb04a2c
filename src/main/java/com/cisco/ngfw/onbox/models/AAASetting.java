/*
 * Holds one authentication setting: the identity source group to use, an optional description, the
 * protocol it applies to and a local-fallback choice. Bean Validation annotations state each
 * field's limits, and the defaults let a new instance satisfy the non-null checks.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.models.auth.UseLocal;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class AAASetting extends ConfigEntity implements SaveAndApply {

	@NotNull
	private IdentitySourceBase identitySourceGroup;

	/**
	 * The pattern rejects any description containing a semicolon, and the length limit is 200
	 * characters; a null description passes both rules.
	 */
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
	private String description;

	/**
	 * Defaults to HTTPS, and useLocal defaults to NOT_APPLICABLE; setting either to null makes
	 * validation fail.
	 */
	@NotNull
	private IdentitySourceProtocolType protocolType = IdentitySourceProtocolType.HTTPS;
	
	@NotNull
	private UseLocal useLocal = UseLocal.NOT_APPLICABLE;

	public IdentitySourceBase getIdentitySourceGroup() {
		return identitySourceGroup;
	}

	public void setIdentitySourceGroup(IdentitySourceBase identitySourceGroup) {
		this.identitySourceGroup = identitySourceGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IdentitySourceProtocolType getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(IdentitySourceProtocolType protocolType) {
		this.protocolType = protocolType;
	}

	public UseLocal getUseLocal() {
		return useLocal;
	}

	public void setUseLocal(UseLocal useLocal) {
		this.useLocal = useLocal;
	}
}
