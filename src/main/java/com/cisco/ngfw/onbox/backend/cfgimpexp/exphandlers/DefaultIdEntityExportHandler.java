package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.IdEntity;

import org.springframework.stereotype.Component;

/**
 * This is a default handler that must be used for all the IdEntity derived classes which do not
 * have a custom ConfigExportHandler class.
 */
@Component
public class DefaultIdEntityExportHandler extends ConfigExportHandlerBase<IdEntity> {
}
