/*
 * Handles SSH access lists without writing any SQLite row. exportObject is replaced so that it
 * fetches a syncer for the entity's class from the injected factory and calls syncEdit on it,
 * skipping the serialization and insert path. An access list is exported only when its deploy
 * entry is marked affected.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSHAccessListExporter extends ObjectExporterBase<SSHAccessList> {

    @Autowired
    SyncerFactory syncerFactory;

    @Override
    protected String getName(SSHAccessList configEntity) {
        return null;
    }

    @Override
    protected Class<?> getEODataClass() {
        return null;
    }

    @Override
    public boolean shouldWeExport(SSHAccessList configEntity, DeployRuntime deployRuntime, boolean isAffected) {
        return isAffected;
    }

    @Override
    public void exportObject(ConfigEntity configEntity, Connection connection, PreparedStatement insertObjectStatement,
                             PreparedStatement insertPolicyStatement, PreparedStatement insertRawDataStatement,
                             DeployRuntime deployRuntime) throws SQLException {
        // The lookup uses the entity's runtime class, and the cast assumes the factory returns a
        // syncer typed for SSHAccessList.
        BaseSyncer<SSHAccessList, ?> objectSyncer = (BaseSyncer<SSHAccessList, ?>) syncerFactory.get(configEntity.getClass());
        objectSyncer.syncEdit((SSHAccessList) configEntity, null);
    }
}
