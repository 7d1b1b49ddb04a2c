/*
 * Before a FlexConfigObject is written, clears its blacklist flag when the write comes from a
 * client request or carries no repository parameters. Entities read from the DB pass through
 * unchanged.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class FlexConfigObjectDbEventHandler extends
        ConfigEntityDbEventHandlerBase<FlexConfigObject> {

    @Override
    public void afterDbReadEvent(Collection<FlexConfigObject> entities,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

    @Override
    public void beforeDbWriteEvent(FlexConfigObject entity,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        // A null parameter is treated like a client request. Checking it first also keeps
        // isFromClientRequest from being called on null.
        if (null == repositoryParam || repositoryParam.isFromClientRequest()) {
            entity.setIsBlacklisted(Boolean.FALSE);
        }
    }
}
