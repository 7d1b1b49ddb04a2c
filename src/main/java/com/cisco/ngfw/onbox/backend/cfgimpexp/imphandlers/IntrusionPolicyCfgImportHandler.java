/*
 * Adjusts the generic import handling for intrusion policies. When Snort 3 is off, only edit
 * actions are allowed, and sanitized policies are always validated before they are saved.
 * Rule-update data is copied from the stored policy onto the imported one before it is saved.
 * Errors from the base reference lookup and from UUID/action assignment are re-thrown with the
 * current Snort version put in front of the message.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase.EntityRow;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class extends ConfigImportHandlerBase<T> and would serve IntrusionPolicy specific requirements
 * of ConfigurationImport job. We use this to override methods that are do not
 * work for IntrusionPolicy entity type.
 *
 */
@Component
public class IntrusionPolicyCfgImportHandler extends ConfigImportHandlerBase<IntrusionPolicy> {

    private final static Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyCfgImportHandler.class);

    /**
     * It is read on every call, so a change of Snort mode takes effect without rebuilding this
     * handler.
     */
    @Autowired
    SnortRepository snortRepository;

    @Override
    protected boolean isActionAllowed(Class<? extends IntrusionPolicy> modelClass,
                                      JsonNode jsonNode, ConfigFileDataUtils.TextRowActionType action) {
        // When Snort 3 is not enabled, only edit actions are allowed.
        if (action != ConfigFileDataUtils.TextRowActionType.EDIT && !snortRepository.isSnort3Enabled())
            return false;
        return super.isActionAllowed(modelClass, jsonNode, action);
    }

    /**
     * Always true, so every sanitized intrusion policy goes through validation before it is saved.
     */
    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }

    /**
     * The file holds the policy as the API shows it, without its Rule Update policy and the layer
     * and PDL uuids the rule package gave it, which its deployment reads: they are kept from the
     * stored policy.
     */
    @Override
    public boolean beforeSaveSanitizedEntity(IntrusionPolicy sanitizedEntity, CfgImportContext importContext, EntityRow entityRow)
            throws ConfigImportFailedException {
        // Looks the policy up by the imported UUID with internal access and one level of
        // references. A null result means the policy is new, and then there is nothing to keep.
        IntrusionPolicy stored = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, sanitizedEntity.getUuid(),
                RepositoryParam.internal().numRefLevels(1));
        if (stored != null) {
            sanitizedEntity.keepRuleUpdateDataOf(stored);
        }
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }

    @Override
    public IdEntityReferenceDetail findReferenceDetail(CfgImportContext importContext,
            IntrusionPolicy referenceShellObject)
            throws ConfigImportFailedException {
        // Only the message of the caught exception is carried into the new one, with the Snort
        // version put in front of it.
        try {
            return super.findReferenceDetail(importContext, referenceShellObject);
        } catch (ConfigImportFailedException e) {
            throw new ConfigImportFailedException(prefixSnortMode(e.getMessage()));
        }
    }

    @Override
    protected void setUuidAndAction(Class<? extends IntrusionPolicy> modelClass, ObjectNode objectNode,
                                    ImportEntityWrapper entityWrapper, IdEntityInfoEntry idEntityInfoEntry,
                                    CfgImportContext importContext) throws ConfigImportFailedException {
        // Wrapped the same way as the reference lookup, so UUID or action errors also say which
        // Snort version is active.
        try {
             super.setUuidAndAction(modelClass, objectNode, entityWrapper, idEntityInfoEntry, importContext);
        } catch (ConfigImportFailedException e) {
            throw new ConfigImportFailedException(prefixSnortMode(e.getMessage()));
        }
    }

    /**
     * For example, with Snort 3 enabled, an error "X" becomes "The current Snort Version is Snort
     * 3. However X".
     */
    private String prefixSnortMode(String error) {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("The current Snort Version is ");
        if (snortRepository.isSnort3Enabled())
            errorBuilder.append("Snort 3. However ");
        else
            errorBuilder.append("Snort 2. However ");
        errorBuilder.append(error);
        return errorBuilder.toString();
    }
}
