/*
 * Re-exports the access policy and its policy revision to the Snort database after device log
 * settings change. The access policy is fetched from the delta-generation context by a fixed UUID,
 * and if it is absent nothing is exported or logged. Create exports only when
 * AccessPolicySnortExporter.shouldGenerateLogging accepts the new settings. Update and delete
 * always attempt the export.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.postdelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deployment.sqlite.PostSnortExportDelegate;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.AccessPolicySnortExporter;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class DeviceLogSettingsPostSnortExportDelegate extends PostSnortExportDelegate<DeviceLogSettings> {

    private final AccessPolicySnortExporter accessPolicySnortExporter;

    @Lazy
    @Autowired
    public DeviceLogSettingsPostSnortExportDelegate(AccessPolicySnortExporter accessPolicySnortExporter) {
        this.accessPolicySnortExporter = accessPolicySnortExporter;
    }

    @Override
    public void handlePostCreate(DeviceLogSettings committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // The && short-circuits: when logging is not wanted, exportAccessPolicy is never called
        // and nothing is exported.
        if (accessPolicySnortExporter.shouldGenerateLogging(committedEntity) &&
                exportAccessPolicy(context, dbOperations)) {
            logger.info("Exported AccessPolicy after DeviceLogSettings:{} create", committedEntity.getName());
        }
    }

    @Override
    public void handlePostUpdate(DeviceLogSettings committedEntity, DeviceLogSettings deployedEntity,
                                 CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // Unlike create, update exports without consulting shouldGenerateLogging.
        if (exportAccessPolicy(context, dbOperations)) {
            logger.info("Exported AccessPolicy after DeviceLogSettings:{} update", committedEntity.getName());
        }
    }

    @Override
    public void handlePostDelete(DeviceLogSettings committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        if (exportAccessPolicy(context, dbOperations)) {
            logger.info("Exported AccessPolicy after DeviceLogSettings:{} remove", committedEntity.getName());
        }
    }

    private boolean exportAccessPolicy(DeltaGenContext context, BaseDbOperations dbOperations) {
        AccessPolicy accessPolicy = context.fetchLatestEntity(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3");
        if (accessPolicy != null) {
            // Each successful fetch writes both the policy entity and its policy revision through
            // the same database operations and context.
            accessPolicySnortExporter.exportEntity(accessPolicy, dbOperations, context);
            accessPolicySnortExporter.exportPolicyRevision(accessPolicy, dbOperations, context);
            return true;
        }
        // Returning false lets callers skip their success log when the context has no access
        // policy under this UUID.
        return false;
    }
}
