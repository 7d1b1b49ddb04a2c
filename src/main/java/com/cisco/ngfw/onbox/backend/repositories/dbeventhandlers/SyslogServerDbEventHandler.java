/*
 * Before a SyslogServer is written, its name is set from constructName.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import org.springframework.stereotype.Component;

@Component
public class SyslogServerDbEventHandler implements ConfigEntityDbEventHandler<SyslogServer> {

    @Override
    public void beforeDbWriteEvent(SyslogServer entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Any name the caller supplied is overwritten on every write.
        entity.setName(entity.constructName());
    }
}
