package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdentityRealmBase;

import org.springframework.stereotype.Component;

/**
 * Handler for IdentityRealmBase object
 *
 *
 * @param <T>
 *            - the class that extends IdentityRealmBase
 */
@Component
public class IdentityRealmBaseCfgImportHandler<T extends IdentityRealmBase> extends IdentityRealmBaseImportHandlerBase<T> {
}
