/*
 * Abstract base for VPN connection profiles that adds name validation to the name held by
 * ConfigEntity.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class VpnConnectionProfileBase extends ConfigEntity {

    /**
     * The name is required and at most 50 characters; "site-a.1" passes, "-site" fails.
     */
    @Override
    @NotNull
    @Length(max = 50, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

}
