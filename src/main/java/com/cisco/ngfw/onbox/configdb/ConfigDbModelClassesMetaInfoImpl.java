/*
 * Fills a config-database export metadata record from two sources: the stored system information
 * entity, written as JSON along with a software version, and a deployed config checksum entity,
 * whose own checksum and its predecessor's give the result and baseline checksums. Each method
 * writes its own fields of the caller's ExportMetaInfo, and neither reads what the other wrote.
 */
package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigDbModelClassesMetaInfoImpl implements ConfigDbModelClasses {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDbModelClassesMetaInfoImpl.class);

    @Autowired
    protected SystemInformationRepository systemInformationRepository;

    @Override
    public boolean populateExportMetaInfo(SqliteDbHandlerBase.ExportMetaInfo metaInfo, ObjectMapper objectMapper, RepositoryParam param) {
        // The entity is looked up under the key "default"; if none is found, metaInfo is left
        // unchanged but true is still returned.
        SystemInformation systemInformation = systemInformationRepository.getEntity("default", param);
        if (systemInformation != null) {
            String convertedSysInfo = null;
            try {
                convertedSysInfo = objectMapper.writer().writeValueAsString(systemInformation);
            } catch (JsonProcessingException ex) {
                LOGGER.error("Error converting to JSON: {}", systemInformation.toString());
                // A serialization failure is logged with the entity's toString and then aborts the
                // export as an unchecked exception.
                throw new IllegalStateException(ex);
            }
            metaInfo.systemInformation = convertedSysInfo;
            // Only an FTDSystemInformation supplies a software version; any other
            // SystemInformation type yields an empty string.
            metaInfo.modelSchemaVersion = systemInformation.ofType(FTDSystemInformation.class)
                    .map(FTDSystemInformation::getSoftwareVersion)
                    .orElse("");
        }

        return true;
    }

    @Override
    public boolean populateExportMetaInfoWithIdEntity(SqliteDbHandlerBase.ExportMetaInfo metaInfo, IdEntity idEntity, ObjectMapper objectMapper, RepositoryParam param) {
        // Returning false reports that this entity type is not handled here, and metaInfo is left
        // untouched.
        if (!(idEntity instanceof DeployedConfigChecksum)) {
            return false;
        }

        DeployedConfigChecksum deployedChecksum = (DeployedConfigChecksum) idEntity;

        metaInfo.resultFullChecksum = deployedChecksum.getChecksum();
        // The baseline is set only when both the predecessor and its end node exist; otherwise
        // baselineFullChecksum keeps whatever value it already had.
        if (deployedChecksum.getPredecessor() != null && deployedChecksum.getPredecessor().getEndNode() != null) {
            metaInfo.baselineFullChecksum = ((DeployedConfigChecksum) deployedChecksum.getPredecessor().getEndNode()).getChecksum();
        }

        return true;
    }
}
