/*
 * Registers an exporter for intrusion settings that writes nothing. exportObject is overridden
 * with an empty body, so no statement is executed for these entities.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Component;

@Component
public class IntrusionSettingsExporter extends ObjectExporterBase<IntrusionSettings> {

    @Override
    protected String getName(IntrusionSettings configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        // This returns the model class itself rather than a separate EO data class.
        return IntrusionSettings.class;
    }

    @Override
    public void exportObject(ConfigEntity configEntity, Connection connection,
            PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime) {}
}
