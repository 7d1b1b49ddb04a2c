/*
 * Listens for smart agent registration events and, in certain cases, resets stored registration
 * info by running a Perl command through the process helper. After injection, init registers this
 * object with the smart agent manager at priority 4. On registration success it resets only when
 * the stored singleton connection is of evaluation type. On deregistration, whether it succeeds or
 * fails, it resets when a connection exists and the delegate reports unregistered. The reset only
 * logs its outcome and never throws on a nonzero exit code.
 */
package com.cisco.ngfw.onbox.backend.URLFiltering;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class URLFilteringManager implements SmartAgentLifecycleListener {

    private static final Logger logger = LoggerFactory.getLogger(URLFilteringManager.class);

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    private SmartAgentManager smartAgentManager;
    @Autowired
    private EntityRepository entityRepository;

    private static final String RESET_TALOS_REGISTRATION_INFO = "SF::Cloud::Beaker::resetRegistrationInfo()";

    /**
     * Timeout handed to executeWithTimeout for the reset command; it is protected, so subclasses
     * can reuse it.
     */
    protected static final int TIMEOUT = 30000;

    @PostConstruct
    private void init() {
        int priority = 4;
        // Registration runs after injection, because smartAgentManager is still null in the
        // constructor.
        smartAgentManager.addListener(priority, this);
    }

    @Override
    public void onRegistrationSuccess(SmartAgentDelegate delegate) {
        SmartAgentConnection connection = Entities.getSingleton(entityRepository, SmartAgentConnection.class);
        // If no connection entity is stored, or it is not an evaluation connection, nothing is
        // reset.
        if (connection != null && ConnectionType.EVALUATION.equals(connection.getConnectionType())) {
            resetTalosRegistrationInfo();
        }
    }

    @Override
    public void onDeregistrationSuccess(SmartAgentDelegate delegate) {
        SmartAgentConnection connection = Entities.getSingleton(entityRepository, SmartAgentConnection.class);
        // The status is read from the delegate rather than from the stored connection entity.
        RegistrationStatus registrationStatus = delegate.getCurrentRegistrationStatus();
        if (Objects.nonNull(connection) && RegistrationStatus.UNREGISTERED.equals(registrationStatus)) {
            resetTalosRegistrationInfo();
        }
    }

    @Override
    public void onDeregistrationFail(SmartAgentDelegate delegate, String failureReason) {
        // A failed deregistration takes the same path, so the reset still happens whenever the
        // delegate already reports unregistered.
        onDeregistrationSuccess(delegate);
    }

    void resetTalosRegistrationInfo(){
        // Perl loads the FlyLoader module and then evaluates the reset call as a one-line script.
        String[] perlCmd = new String[]{"perl", "-MFlyLoader", "-e", RESET_TALOS_REGISTRATION_INFO};
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        // A nonzero exit code is only logged, and callers are not told the reset failed.
        if (response.getExitCode() != 0) {
            logger.error("Reset Talos Registration Info not updated.");
            return;
        }
        logger.info("Talos Registration Reset successful.");
    }
}
