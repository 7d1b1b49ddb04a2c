/*
 * Serves the initial-provision entity of the easy setup flow. createEntity runs four steps in a
 * fixed order: record EULA acceptance if still missing, change the login user's password if it was
 * never changed, put smart licensing into evaluation mode, and mark setup finished. It then reads
 * back the default EULA to build the response. Reads build an InitialProvision from a stored EULA
 * record plus the current password-change flag. Delete, update and sanitize always throw, and a
 * failed password change undoes the EULA and password-change records before rethrowing.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EasySetupStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.EZSetupService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.easysetup.EULA;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;
import com.cisco.ngfw.onbox.models.easysetup.InitialProvision;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * <p>Creates {@link InitialProvision} model in order to show to the onbox user whether a eula is present,
 * her password is eligible to be changes and additionally saves them into config db if needed</p>
 */
public class InitialProvisionHandler implements CompositeEntityHandler<InitialProvision> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitialProvisionHandler.class);

    /**
     * Maps an offending bean's exact runtime class to the prefix that resolveLocationFields adds
     * to an error location; subclasses of these classes get no prefix because lookup uses
     * getClass().
     */
    private static final Map<Class, String> modelClassToLocationPrefixMap = new HashMap<>(3);

    private static final String DEFAULT_EULA_UUID = "default";

    private static final String ROLE_ADMIN = "ROLE_ADMIN";

    private static final String CLOUD_ADMIN = "cloud_admin";

    private static final String ADMIN_USER_NAME = "admin";

    static {
        modelClassToLocationPrefixMap.put(User.class, "user.");
        modelClassToLocationPrefixMap.put(SmartAgentConnection.class, "smartAgentConnection.");
    }

    /**
     * Not private, so the subclass in this package can call it directly.
     */
    final ManagementEntityService managementEntityService;

    private final ConfigurationEntityService configurationEntityService;

    private final EasySetupStatusRepository easySetupStatusRepository;

    private final EULARepository eulaRepository;

    private final EZSetupService ezSetupService;

    public InitialProvisionHandler(
        ConfigurationEntityService configurationEntityService,
        ManagementEntityService managementEntityService,
        EasySetupStatusRepository easySetupStatusRepository,
        EULARepository eulaRepository,
        EZSetupService ezSetupService) {
        this.configurationEntityService = configurationEntityService;
        this.managementEntityService = managementEntityService;
        this.easySetupStatusRepository = easySetupStatusRepository;
        this.eulaRepository = eulaRepository;
        this.ezSetupService = ezSetupService;
    }

    /**
     * After user agreed all required information, Easy Setup does the following
     * 1. Save the EULA acceptance from the user into config db if needed
     * 2. Changes password if required
     * 3. Enable evaluation mode
     * 4. Marks the easy setup as finished
     */
    @Override
    public InitialProvision createEntity(InitialProvision entity, ServiceParam param) throws NGFWApplicationException {
        // Order matters: if changePassword throws, the later steps never run, so evaluation mode
        // is not enabled and setup is not marked finished.
        acceptEula(param);
        changePassword(entity, param);
        enableEvaluationMode(param);
        finishEasySetup(param);

        // The result always describes the default EULA record, not anything taken from the
        // submitted entity.
        return getProvisionWithEulaText(DEFAULT_EULA_UUID, param);
    }

    @Override
    public InitialProvision getEntity(String uuid, ServiceParam param) throws NGFWApplicationException {
        return getProvisionWithEulaText(uuid, param);
    }

    public <T extends CompositeEntity> EntityList<T> getEntities() throws NGFWApplicationException {
        ServiceParam param = new ServiceParam();
        // Builds a one-element immutable list from a fresh ServiceParam, so the count set below is
        // always 1.
        Collection<InitialProvision> provisions = Lists.immutableListOf(getProvisionWithEulaText(DEFAULT_EULA_UUID, param));

        EntityList<InitialProvision> entityList = new EntityList<>();
        entityList.setEntities(provisions);
        entityList.setCount(provisions.size());

        //unchecked cast to the caller's requested entity type
        return (EntityList<T>) (EntityList) entityList;
    }

    @Override
    public InitialProvision deleteEntity(InitialProvision entityClass, ServiceParam param) throws NGFWApplicationException {
        throw new ApplicationException(MessageData.forKey("VAL.provisionUnsupportedMethod"));
    }

    @Override
    public InitialProvision updateEntity(InitialProvision entity, ServiceParam param) throws NGFWApplicationException {
        throw new ApplicationException(MessageData.forKey("VAL.provisionUnsupportedMethod"));
    }

    @Override
    public InitialProvision sanitizeCompositeEntity(InitialProvision entity, ServiceParam param) throws NGFWApplicationException {
        LOGGER.error("This is not supported");
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * If the initial password was not changed, change it.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void changePassword(InitialProvision entity, ServiceParam param) throws NGFWApplicationException {
        try {
            // Skipped entirely once the password was changed, so the current and new passwords in
            // the entity are then ignored.
            if (ezSetupService.isPasswordNotChanged()) {
                String userName = getUserName(param);
                // The target account comes from getUserName, so admin-role and cloud_admin callers
                // change the password of the admin account.
                User user = configurationEntityService.getObjectByName(User.class, userName, param);
                user.setPassword(entity.getCurrentPassword());
                user.setNewPassword(entity.getNewPassword());
                configurationEntityService.update(User.class, user, param);
            }
        } catch (NGFWApplicationException e) {
            LOGGER.error("During setting up device something went wrong {}, rollback the device password.", e.getMessage());
            // Undoes the EULA and password-change records, so a retry starts again from a state
            // where both are still missing.
            rollBackTouchFiles();
            // Prefixes error locations with the model they concern before rethrowing the same
            // exception to the caller.
            resolveLocationFields(e);
            throw e;
        }
    }

    /**
     * Puts smart licensing to evaluation mode
     *
     * @throws NGFWApplicationException
     */
    protected void enableEvaluationMode(ServiceParam serviceParam) throws NGFWApplicationException {
        // A new connection with only the EVALUATION type set is created through the management
        // service.
        SmartAgentConnection smartAgentConnection = new SmartAgentConnection();
        smartAgentConnection.setConnectionType(ConnectionType.EVALUATION);
        managementEntityService.create(SmartAgentConnection.class, smartAgentConnection, serviceParam);
    }

    /**
     * User accepted EULA, we store it as a record in the database.
     */
    private void acceptEula(ServiceParam serviceParam) {
        if (ezSetupService.isEulaNotAgreed()) {
            // The cast requires serviceParam to be a RepositoryParam at runtime, otherwise it
            // throws ClassCastException. The record is created with a null body.
            eulaRepository.create(EULA.class, null, (RepositoryParam) serviceParam);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void rollBackTouchFiles() {
        ezSetupService.deleteEULA();
        ezSetupService.deletePasswordChange();
    }

    /**
     * Marks the easy setup as finished.
     */
    private void finishEasySetup(ServiceParam serviceParam) {
        // Same cast rule as acceptEula: a ServiceParam that is not a RepositoryParam throws
        // ClassCastException here.
        easySetupStatusRepository.create(EasySetupStatus.class, null, (RepositoryParam) serviceParam);
    }

    /**
     * A little consistency in the bubbled up Exception's {@link MessageData} object
     */
    private void resolveLocationFields(NGFWApplicationException exp) {
        ApplicationException ae = exp.getApplicationException();

        //trying to keep this non throwy
        if (ae != null && ae.getAllMessages() != null && !ae.getAllMessages().isEmpty()) {
            for (MessageData msg : ae.getAllMessages()) {
                Object offBean = msg.getOffendingBean();
                // Messages with no offending bean, or with a bean whose class is not in the prefix
                // map, keep their location unchanged.
                if (offBean == null)
                    continue;
                String prefix = modelClassToLocationPrefixMap.get(offBean.getClass());

                if (prefix == null)
                    continue;
                if (!StringUtils.isEmpty(msg.getLocation())) {
                    // Example: a User bean with location "password" becomes "user.password".
                    msg.setLocation(prefix + msg.getLocation());
                } else {
                    // With no location, the trailing dot is dropped, so a User bean error gets the
                    // location "user".
                    if (prefix.endsWith(".")) {
                        prefix = prefix.substring(0, prefix.length() - 1);
                    }
                    msg.setLocation(prefix);
                }
            }
        }
    }

    /**
     * Makes {@link InitialProvision} in which the provision info is updated with eula details that will be presented to the user
     */
    private InitialProvision getProvisionWithEulaText(String uuid, ServiceParam param) {
        // The same cast rule applies here; getEntities passes a freshly built ServiceParam through
        // this cast.
        EULA eula = eulaRepository.getObjectByUuid(EULA.class, uuid, (RepositoryParam) param);

        InitialProvision provision = new InitialProvision();
        provision.setEulaText(eula.getEulaText());
        // acceptEULA reflects the stored record's task-complete flag, and the password flag is
        // read live from ezSetupService.
        provision.setAcceptEULA(eula.getTaskComplete());
        provision.setUuid(eula.getUuid());
        provision.setInitialPasswordChangeRequired(ezSetupService.isPasswordNotChanged());

        return provision;
    }

    private static String getUserName(ServiceParam serviceParam) {
        String userRoleId = serviceParam.getUserRoleId();
        String userName = serviceParam.getUserName();
        LOGGER.info("The password wasn't changed before, initiate the password change process by " +
                "the {} user with role {}", userName, userRoleId);

        // Example: role ROLE_ADMIN with user "bob" resolves to "admin", and any role with user
        // "cloud_admin" also resolves to "admin". Role "ROLE_X" with user "bob" stays "bob".
        return !userRoleId.equals(ROLE_ADMIN) && !userName.equals(CLOUD_ADMIN) ? serviceParam.getUserName() : ADMIN_USER_NAME;
    }
}
