package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Clears the blacklisted flag on FlexConfig objects written through REST.
 */
@Component
public class FlexConfigObjectDbEventHandler implements ConfigEntityDbEventHandler<FlexConfigObject> {

    public void afterDbReadEvent(Collection<FlexConfigObject> entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        // Nothing to do here.
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandler#beforeDbWriteEvent(java.lang.Object, com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams, com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
     */
    @Override
    public void beforeDbWriteEvent(FlexConfigObject entity, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
      //If the Request Source is from REST client then we need to reset the isBlackListed flag to false
        if( null == repositoryParam || repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)){
            // A null repositoryParam is treated like a REST request, so the flag is cleared then
            // as well.
            entity.setIsBlacklisted(Boolean.FALSE);
        }
    }
}
