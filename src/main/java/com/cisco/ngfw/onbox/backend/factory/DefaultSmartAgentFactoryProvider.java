package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.plugin.DefaultCommunication;
import com.cisco.nesla.plugin.DefaultCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.onbox.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the smart agent factory from the device identity (platform model, serial number) and the
 * software ID tag of the current connection mode; keeps that tag current when the mode changes.
 */
@Component
public class DefaultSmartAgentFactoryProvider implements SmartAgentFactoryProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final LicenseSoftwareIds licenseSoftwareIds;
    private final SystemInformationRepository systemInformationRepository;
    private final SerialNumberRepository serialNumberRepository;
    private final SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Value("#{new Boolean(${useProdRootCertSL})}")
    private Boolean isProductionMode;
    @Value("${trustedStorePath.location}")
    private String trustedStorePath;
    @Value("${smartLicensingUrl}")
    private String defaultTransportUrl;

    private IPlatformDependent platformDependent;

    @Autowired
    public DefaultSmartAgentFactoryProvider(LicenseSoftwareIds licenseSoftwareIds,
            SystemInformationRepository systemInformationRepository, SerialNumberRepository serialNumberRepository,
            SmartAgentConnectionRepository smartAgentConnectionRepository) {
        this.licenseSoftwareIds = licenseSoftwareIds;
        this.systemInformationRepository = systemInformationRepository;
        this.serialNumberRepository = serialNumberRepository;
        this.smartAgentConnectionRepository = smartAgentConnectionRepository;
    }

    @Override
    public synchronized SmartAgentFactory getSmartAgentFactory() {
        ICrypto crypto = new DefaultCrypto();
        crypto.useProdRootCert(Boolean.TRUE.equals(isProductionMode));

        platformDependent = new DefaultPlatformDependent();
        platformDependent.getUDI().setPID(getPlatformModel());
        platformDependent.getUDI().setSN(serialNumberRepository.getSerialNumber());
        platformDependent.setSoftwareID(selectSoftwareId(smartAgentConnectionRepository.getConnection()));
        platformDependent.setTrustedStorePath(Utils.relocateFile(trustedStorePath));

        ICommunication communication = new DefaultCommunication();
        communication.setTransportMode(TechSupportInfo.TransportMode.TransportCallHome);
        // The profile-specific URL takes precedence over the configured default.
        String url = SpringProfilesUtil.getSmartLicenseUrl();
        communication.setURL(url == null ? defaultTransportUrl : url);

        LOGGER.info("Creating the SmartAgentFactory for {}", platformDependent);
        // The manager registers itself as the listener in its init.
        return new SmartAgentFactory(communication, new DefaultPlatformIndependent(), platformDependent, crypto, null);
    }

    /**
     * The software ID tag depends on the connection mode (and the performance tier in PLR mode),
     * so it is selected again each time an agent is enabled.
     */
    public synchronized void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
        if (platformDependent != null) {
            platformDependent.setSoftwareID(selectSoftwareId(smartAgentConnection));
        }
    }

    public void onReservationInstallSuccess(SmartAgentDelegate delegate) {
        onEnable(smartAgentConnectionRepository.getConnection(), delegate);
    }

    private String selectSoftwareId(SmartAgentConnection smartAgentConnection) {
        return licenseSoftwareIds.selectId(getPlatformModel(), smartAgentConnection);
    }

    private String getPlatformModel() {
        return systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .map(FTDSystemInformation::getPlatformModel)
                .orElse("");
    }
}
