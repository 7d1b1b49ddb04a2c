package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;

import org.springframework.stereotype.Component;

/**
 * DbEventHandler for ActiveDirectoryRealm objects
 */
@Component
public class ActiveDirectoryRealmDbEventHandler extends RealmDbEventHandlerBase<ActiveDirectoryRealm> {
    // uses the base class methods as of now
}
