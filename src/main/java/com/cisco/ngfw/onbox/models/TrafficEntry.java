/*
 * Nested entry that pairs a name with the identity source it belongs to; both must be present.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class TrafficEntry extends NestedEntity implements DbEntityReference {

	 /**
	  * The pattern accepts any string without a semicolon, including the empty string; only the
	  * NotNull below rejects null.
	  */
	 @Pattern(
		      regexp = "^((?!;).)*$",
		      message = "VAL.containsInvalidChar"
		    )
	    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	    @NotNull
	    private String name;
	    
	@NotNull
    private IdentitySourceBase identitySource;

	public void setIdentitySource(IdentitySourceBase identityRealm) {
		this.identitySource = identityRealm;	
	}
	
	public IdentitySourceBase getIdentitySource() {
		return identitySource;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String username) {
		this.name = username;
	}

}
