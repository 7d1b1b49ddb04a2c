package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;

import org.springframework.stereotype.Component;

/**
 * DbEventHandler for AnyConnectClientProfile objects
 */
@Component
public class AnyConnectClientProfileDbEventHandler
        extends DiskFileObjectDbEventHandlerBase<AnyConnectClientProfile>{
}
