/*
 * Management entity for a smart agent connection request: a required connection type, an optional
 * token and a performance tier, with Lombok generating getters and setters for the fields.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Transient;

@Getter
@Setter
public class SmartAgentConnection extends ManagementEntity {

	@NotNull
	private ConnectionType connectionType;

	/**
	 * Neo4j OGM's Transient keeps the token out of the graph store; it is limited to 140
	 * characters with no HTML or semicolons.
	 */
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Transient
	@Length(max = MAX_TOKEN_LENGTH, message = "VAL.invalidToken")
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	private String token;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String performanceTier;

	public static final String MASKED_TOKEN = "****";
	private static final int MAX_TOKEN_LENGTH = 140;

}
