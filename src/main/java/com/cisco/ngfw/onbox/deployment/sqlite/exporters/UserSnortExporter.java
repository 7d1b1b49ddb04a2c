/*
 * Binds the generic policy object Snort exporter to User entities by naming UserEOData as their
 * export data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.UserEOData;
import com.cisco.ngfw.onbox.models.User;

public class UserSnortExporter extends BasePolicyObjectSnortExporter<User>{

    @Override
    protected Class<?> getEODataClass() {
        return UserEOData.class;
    }
}
