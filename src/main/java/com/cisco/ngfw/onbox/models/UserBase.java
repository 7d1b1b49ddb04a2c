/*
 * Base user model whose name, inherited from the configuration entity, is required, must hold no
 * HTML or semicolons, and is also its string form.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class UserBase extends ConfigEntity  {

	
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NotNull
    public String getName() {
		return name;
	}
    public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toString() {
		// Returns null when no name has been set.
		return name;
	}

	
}
