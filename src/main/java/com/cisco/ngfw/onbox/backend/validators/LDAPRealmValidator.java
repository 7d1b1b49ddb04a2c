/*
 * Abstract validator for LDAP realm types, adding nothing to its base.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.LDAPRealm;

public abstract class LDAPRealmValidator<T extends LDAPRealm>
        extends IdentityRealmBaseValidator<T> {
    
    
}
