/*
 * Filters and maps NTP entities during config import. processImportedEntityBeforeConvert drops the
 * entity whose id equals one literal uuid and hands every other entity to the base handler.
 * findPreImportIdEntityInfo matches any NTP entity to the pre-import cache entry of a second fixed
 * uuid, not to the entity's own id. shouldImportEntityClass reads the stored system information
 * and turns off the whole class when the model number maps to the MIO platform. The autowired
 * repository is the only state, and shouldImportEntityClass reads it on each call.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.NTP;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Import handler for <code>NTP</code>. The entity with the default NTP server UUID
 * is skipped, and NTP is not imported at all on MIO platforms.
 */
@Component
public class NTPCfgImportHandler extends ConfigImportHandlerBase<NTP> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NTPCfgImportHandler.class);
    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends NTP> modelClass, JsonNode jsonNode,
                                                         ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {

        String uuid = ConfigFileDataUtils.getFieldAsString(jsonNode, "id");
        // Calling equals on the literal keeps a missing id (a null uuid) from throwing; such an
        // entity falls through to the base handler.
        if ("954f490f-7e76-11e5-bfa4-bbacca2d71bc".equals(uuid)) {
            LOGGER.info("Skip importing NTP with DEFAULT_NTP_SERVER_UUID: {}", "954f490f-7e76-11e5-bfa4-bbacca2d71bc");
            // Returning false stops this entity before conversion without throwing an exception.
            return false;
        } else {
            return super.processImportedEntityBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
        }
    }

    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends NTP> modelClass, JsonNode jsonNode,
                                                          ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {

        // The jsonNode and model class are not used here, so every NTP entity resolves to the same
        // cached entry, whatever id it carries.
        IdEntityInfoEntry idEntityInfoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByUuid(
                "00000004-0000-0000-0000-000000000002");
        return idEntityInfoEntry;
    }

    protected boolean shouldImportEntityClass() {
        Optional<FTDSystemInformation> ftdSystemInformationOptional = systemInformationRepository.getObjectForClass(FTDSystemInformation.class);
        // All three checks must pass to skip the class. Missing system information, a null or
        // empty model number, or a model number that maps to another platform each lead to a
        // normal import.
        if (ftdSystemInformationOptional.isPresent() &&
                !StringUtils.isEmpty(ftdSystemInformationOptional.get().getModelNumber()) &&
                Platform.MIO.equals(Platform.findByModelNumber(ftdSystemInformationOptional.get().getModelNumber()))) {
            LOGGER.info("MIO platform detected, skipping NTP import because NTP is not managed by FDM");
            return false;
        } else {
            LOGGER.debug("not an MIO platform, do import ntp like normal");
            return true;
        }
    }

    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }
}
