/*
 * Runs every registered CryptoComplianceCheck against the entities about to be deployed. It reads
 * the device's export-control status once per call, gives each check only the entities of its own
 * types, and lets each check append to the caller's message list.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CryptoComplianceChecker {

    @Autowired
    private EntityRepository entityRepository;

    /**
     * Stays empty when no check beans exist, because the setter is optional injection; in that
     * case checkBeforeDeployment adds nothing.
     */
    private List<CryptoComplianceCheck> cryptoComplianceChecks = new ArrayList<>(0);

    @Autowired(required = false)
    public void setCryptoComplianceChecks(List<CryptoComplianceCheck> cryptoComplianceChecks) {
        this.cryptoComplianceChecks = cryptoComplianceChecks;
    }

    public static final List<Class<?>> CLASSES_TO_CHECK = new ArrayList<>(7);

    @PostConstruct
    protected void initializeClassesToCheck() {
        // Fills the static list with every type the checks handle; being static, it is shared by
        // all instances, and the shown code only ever adds to it.
        cryptoComplianceChecks.forEach(t -> CLASSES_TO_CHECK.addAll(t.typesForChecking()));
    }


    public <T extends ConfigEntity> void checkBeforeDeployment(List<ConfigEntity> configEntities,
                                                                List<MessageData> messages) {

        if ( null == configEntities || configEntities.isEmpty() )
            return;

        boolean cryptoCompliant = isCryptoCompliant();

        for (CryptoComplianceCheck check : cryptoComplianceChecks) {

            List<ConfigEntity> entitiesToCheck = check.getRelevantTypes(configEntities);
            check.doCryptoComplianceCheck(entitiesToCheck, messages, cryptoCompliant);

        }

        return;
    }

    public boolean isCryptoCompliant() {

        final SmartAgentStatus agentStatus = Entities.getSingleton(entityRepository, SmartAgentStatus.class);
        // A missing SmartAgentStatus or a null export-control flag counts as not compliant, which
        // lets the checks report.
        return Optional.ofNullable(agentStatus).map(SmartAgentStatus::getExportControl).orElse(false);

    }
}
