/*
 * Serves the PLR request code as a read-only resource: a list or single read yields one
 * PLRRequestCode whose code comes from the current smart agent delegate, and create is refused. A
 * code is produced only when the stored connection type is UNIVERSAL_PLR and the stored
 * registration status is PLR_ACTIVATION_IN_PROGRESS. In every other case reads fail with
 * unableToGeneratePLRRequestCode.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRRequestCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class PLRRequestCodeServiceDelegate implements EntityServiceDelegate<PLRRequestCode> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    SmartAgentManager smartAgentManager;

    /**
     * Returns a one-element list built by getEntity and ignores sortBy, skip and limit. A failure
     * in getEntity propagates instead of producing an empty list.
     */
    public EntityList<PLRRequestCode> getAll(@NotNull Class<PLRRequestCode> entityClass, Collection<String> sortBy, Long skip, Long limit,
                                             @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<PLRRequestCode>> entityService) throws NGFWApplicationException {
        EntityList<PLRRequestCode> entityList = new EntityList<>();
        List<PLRRequestCode> plrRequestCodeList = new ArrayList<>();

        // The cast throws ClassCastException if the ServiceParam passed in is not a
        // RepositoryParam; the null uuid is harmless because getEntity never reads it.
        plrRequestCodeList.add(getEntity(null, (RepositoryParam) serviceParam));
        entityList.setEntities(plrRequestCodeList);
        return entityList;
    }

    /**
     * Neither uuid nor param is read; a new object is built on every call and is not stored in the
     * repository.
     */
    public PLRRequestCode getEntity(String uuid, RepositoryParam<?> param) throws NGFWApplicationException {
        PLRRequestCode plrRequestCode = new PLRRequestCode();
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        // The null checks run first, so a missing connection or status entity leads to the error
        // below instead of a NullPointerException. For example, a UNIVERSAL_PLR connection whose
        // status is already UNIVERSAL_PLR is rejected.
        if (connection!=null && connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)
                && smartAgentStatus != null && smartAgentStatus.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
            plrRequestCode.setCode(smartAgentManager.getCurrentSmartAgentDelegate().getRequestCode());
            LOGGER.info(String.format("Universal PLR Request Code: %s", plrRequestCode.getCode()));
            return plrRequestCode;
        }
        LOGGER.error("Unable to generate a request code since the status is not PLR_ACTIVATION_IN_PROGRESS");
        throw new ApplicationException("VAL.unableToGeneratePLRRequestCode");
    }

    /**
     * Create is not supported: every call logs and throws the invalidMethod ApplicationException.
     */
    @Override
    public PLRRequestCode create(@NotNull Class<PLRRequestCode> entityClass, @NotNull PLRRequestCode object, @NotNull ServiceParam serviceParam, NgfwCallable<PLRRequestCode> entityService) throws NGFWApplicationException {
        String message = "Invalid operation. Attempting create on " + entityClass.getSimpleName();
        LOGGER.error(message);
        throw new ApplicationException("VAL.invalidMethod");
    }

}
