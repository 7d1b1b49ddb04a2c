/*
 * Spring component that exports User entities through ObjectExporterBase. It supplies only
 * UserEOData as the export data class and the user's own name.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.UserEOData;
import com.cisco.ngfw.onbox.models.User;

import org.springframework.stereotype.Component;

@Component
public class UserExporter extends ObjectExporterBase<User> {

    @Override
    protected Class<?> getEODataClass() {
        return UserEOData.class;
    }

    @Override
    protected String getName(User configEntity) {
        return configEntity.getName();
    }

}
