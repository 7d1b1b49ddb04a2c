/*
 * A Spring component whose behaviour all comes from RealmDbEventHandlerBase.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryRealmDbEventHandler extends RealmDbEventHandlerBase{
}
