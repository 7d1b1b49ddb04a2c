package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdEntity;

import org.springframework.stereotype.Component;

/**
 * Default import handler for IdEntity types without special handling.
 */
@Component
public class DefaultIdEntityImportHandler
extends ConfigImportHandlerBase<IdEntity> {
}
