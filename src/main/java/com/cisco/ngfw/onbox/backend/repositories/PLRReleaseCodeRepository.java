/*
 * Turns a request to create a PLRReleaseCode into a smart agent call that yields a release or
 * cancel code. It reads the current registration status and chooses the manager call from that
 * status and from whether an authorization code was supplied. The result is written back onto the
 * object passed in. Reading by uuid is not supported.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListener;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRReleaseCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PLRReleaseCodeRepository extends OperationalEntityRepository<PLRReleaseCode> {
    
    @Autowired
    SmartAgentManager smartAgentManager;
    
    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;
    
    @Autowired
    CloudNotificationListener cloudNotificationListener;
    
    private static Logger LOGGER = LoggerFactory.getLogger(PLRReleaseCodeRepository.class);
    
    @Override
    public PLRReleaseCode getEntity(String uuid, RepositoryParam<?> param) {
        // Reads are always rejected, and the entity class name is passed as the message argument.
        throw new ApplicationException("VAL.invalidAction",
                new String[]{"getEntity() in " + PLRReleaseCode.class.getName()});
    }
  
    @Override
    public PLRReleaseCode createEntity(Class<PLRReleaseCode> entityClass, PLRReleaseCode newObject, RepositoryParam param) {
        
        // If no status is available, the incoming object is returned with its code left as it was,
        // and only an error is logged.
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
          
        if(smartAgentStatus != null) {
            RegistrationStatus currRegistrationStatus = smartAgentStatus.getRegistrationStatus();
            
            // A null authorization code changes the chosen call in the UNIVERSAL_PLR case:
            // generate a release code instead of cancelling.
            String releaseObjAuthCode = newObject.getAuthorizationCode();
            // Fetch the PLR return code here
            newObject.setCode(
                    getReleaseCodeBasedOnStatus(
                            currRegistrationStatus, 
                            releaseObjAuthCode));    
            
            LOGGER.info(String.format("Universal PLR Return Code: %s", newObject.getCode()));
        } else {
            LOGGER.error("No SmartAgentStatus objects found");
        }

        // Returns the same instance it received, now mutated, not a copy.
        return newObject;
    }
    
    /**
     * The status must be non-null, because a switch on a null enum throws NullPointerException.
     * The mapping is: activation in progress cancels with authCode; deactivation in progress
     * cancels with authCode, or null; universal PLR generates a release code when authCode is null
     * and otherwise cancels with it. Any other status returns null.
     */
    private String getReleaseCodeBasedOnStatus(RegistrationStatus currRegistrationStatus, String authCode){
        String returnCode = null;
        
        switch (currRegistrationStatus) {
            case PLR_ACTIVATION_IN_PROGRESS:
                {
                    LOGGER.info("Calling Cancel Reservation since we are in PLR Activation is in Progress");
                    returnCode = smartAgentManager.cancelReservation(authCode);
                    // Re-read the status, the cancel may have changed it
                    SmartAgentStatus status = smartAgentStatusRepository.getStatus();
                    // If the cancel did not move the status off activation in progress, a
                    // NotifyReservationCanceled notification is built here and handed to the
                    // listener, so the rest of the licensing flow reacts as if the agent had
                    // reported the cancel.
                    if (status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
                        // If it has not been changed notify listener as below
                        GlobalNotification notification = new GlobalNotification();
                        notification.setNotificationType(SmartAgentNotification.NotificationType.NotifyReservationCanceled);
                        cloudNotificationListener.onNotify(notification);
                    }
                }
                break;
            case PLR_DEACTIVATION_IN_PROGRESS:
                LOGGER.info("Calling Cancel or Return Reservation since we are in PLRDIP ");
                // Both branches pass the same value, since authCode is null exactly when null is
                // passed.
                returnCode = 
                        (authCode == null) ? 
                                smartAgentManager.cancelReservation(null) : 
                                smartAgentManager.cancelReservation(authCode);
                break;
            case UNIVERSAL_PLR:
                LOGGER.info("Calling Cancel or Return Reservation since we are in UPLR");
                returnCode = (authCode == null) ? 
                                smartAgentManager.generatePLRReleaseCode() : 
                                smartAgentManager.cancelReservation(authCode);
                break;
            // Any other status leaves returnCode null, so createEntity stores a null code.
            default:
                break;
        }
        
        return returnCode;
    }
}
