/*
 * Registers the shared realm write handling from RealmDbEventHandlerBase for LDAP realms without
 * adding anything.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.models.LDAPRealm;

import org.springframework.stereotype.Component;

@Component
public class LDAPRealmDbEventHandler extends RealmDbEventHandlerBase<LDAPRealm> {

}
