/*
 * Makes sure at least one SpecialRealm exists. bootStrapSpecialRealm fetches the existing
 * SpecialRealm entities through the repository. It creates a default realm through the service
 * only when the result is null or has a zero count. bootstrapEntities wraps this in a transaction
 * and logs an IOException instead of rethrowing it, while NGFWApplicationException still
 * propagates.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SpecialRealm;

import java.io.IOException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class TrafficIdentityBootstrap extends SFDataBootstrap {

    protected static Logger logger = LoggerFactory.getLogger(TrafficIdentityBootstrap.class);


	@Value("${trafficIdentityFile.location}")
	private String trafficIdentityFileLocation;

	@Value("${trafficIdentityGroupFile.location}")
	private String trafficIdentityGroupFileLocation;

    @Autowired
    ConfigurationEntityService service;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * This "system-user" parameter is what TrafficIdentityMockData uses for its create;
     * bootStrapSpecialRealm shadows it with a local one.
     */
    final ServiceParam serviceParam = new ServiceParam().userName("system-user")
    .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    SystemDefinedConfigEntityService systemDefinedConfigEntityService; 

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // A caught IOException ends here without an exception leaving the method, so it does not
        // trigger a rollback.
        try {
            bootStrapSpecialRealm();
        } catch (IOException e) {
            logger.error("Something went wrong during the reading of th records",e);
        }
    }

	public void bootStrapSpecialRealm() throws NGFWApplicationException, IOException {

        Integer realmId = null;
        // This local shadows the "system-user" field, so both the lookup and the create here run
        // with an empty user name.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        HashSet<String> existingTrafficUsers = null;

        EntityList<SpecialRealm> sr = configurationEntityRepository.getAll(SpecialRealm.class, ConfigurationEntityRepository.NO_SORT, -1l, -1l, serviceParam);

        // A null result or a count of 0 leads to a create; a count of 2, for example, only logs
        // and adds nothing.
        if(null != sr && 0 < sr.getCount()) {
            logger.info("There are already "+sr.getCount() + " instances of SpecialRealm.");
        } else {
            SpecialRealm specialRealm = new SpecialRealm();
            service.create(SpecialRealm.class, specialRealm, serviceParam);
        }
        
    }

}
