package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exporter class for the HTTPAccessList model class.
 * HTTPAccessList needs to be exported only if it is modified as part of deployment
 *
 */
@Component
public class HTTPAccessListExporter extends ObjectExporterBase<HTTPAccessList> {

    /**
     * Supplies the syncer that applies the edit in place of a database export.
     */
    @Autowired
    SyncerFactory syncerFactory;

    @Override
    protected String getName(HTTPAccessList currentObject) {
        // Returns null because this exporter never writes rows; exportObject is overridden to sync
        // instead.
        return null;
    }

    @Override
    protected Class<?> getEODataClass() {
        return null;
    }

    /**
     * Derived from ObjectExporterBase. This method will be used by ObjectExporterBase to check
     * if current object should be exported or not
     */
    @Override
    public boolean shouldWeExport(HTTPAccessList configEntity, DeployRuntime deployRuntime,
            boolean isAffectedEntity) {
        // Exports only when the deployment affected this entity.
        return isAffectedEntity;
    }

    /**
     * Derived from ObjectExporterBase. This method will be used to export current object
     */
    @Override
    public void exportObject(ConfigEntity configEntity, Connection connection,
            PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime)
            throws SQLException {

        // Retrieve the syncer for the current object and sync the edit through it
        BaseSyncer<HTTPAccessList, ?> objectSyncer = (BaseSyncer<HTTPAccessList, ?>) syncerFactory.get(configEntity.getClass());
        // The statements and connection are unused; the change is pushed through the syncer with a
        // null second argument.
        objectSyncer.syncEdit((HTTPAccessList) configEntity, null);
    }
}
