package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import org.springframework.stereotype.Component;

/** LDAP Realm for Database Events
 */
@Component
public class LDAPRealmDbEventHandler extends RealmDbEventHandlerBase {
}
