/*
 * Assembles the context creation request the connector needs from a region domain plus device
 * facts read from repositories. The settings part combines the region domain and the registration
 * refresh interval with fixed administration, status callback and HTTP data input values, and with
 * the event URI and type injected from Spring properties. The client info part holds the hostname,
 * software version, serial number, appliance UUID, platform model and management IP. A missing
 * hostname or IP only leaves the name unset or the IP empty, while missing system information
 * fails the whole build.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Administration;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Auth;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Client;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.ClientInfo;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.DataInput;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Events;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Exchange;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Http;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Registration;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextCreationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Settings;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.StatusCallBack;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorPropertiesReader;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This component creates configuration information required during the enrollment.
 */
@Component
class DeviceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    // Connector's Exchange Communications required default values:
    private static final boolean HTTP_TLS = false;
    /**
     * Fixed values for the single HTTP data input entry built in getDataInput.
     */
    private static final int HTTP_PORT = 0;
    private static final String HTTP_TOPIC = "fdm.telemetry";
    private static final String HTTP_NAME = "telemetry";

    /**
     * Administration endpoint placed in the client settings of every request.
     */
    private static final String ADMINISTRATION_URI = "https://localhost:443/";
    /**
     * Returned as the IP when no management IP entity exists or when it holds neither address.
     */
    private static final String UNKNOWN_IP_ADDRESS_REPRESENTATION = "";

    /**
     * Set by Spring field injection after construction, so these fields hold values only once the
     * bean is initialized.
     */
    @Value("${connector.ips.events.uri}")
    private String ipsEventsURI;

    @Value("${connector.ips.events.type}")
    private String ipsEventsType;

    private final ConnectorPropertiesReader connectorPropertiesReader;
    private final EntityRepository entityRepository;
    private final SystemInformationRepository systemInformationRepository;
    private final SerialNumberRepository serialNumberRepository;

    @Autowired
    DeviceConfiguration(ConnectorPropertiesReader connectorPropertiesReader, EntityRepository entityRepository, SystemInformationRepository systemInformationRepository, SerialNumberRepository serialNumberRepository) {
        this.connectorPropertiesReader = connectorPropertiesReader;
        this.entityRepository = entityRepository;
        this.systemInformationRepository = systemInformationRepository;
        this.serialNumberRepository = serialNumberRepository;
    }

    /**
     * Called both for initial creation, with the region's domain, and for refresh, with the FQDN
     * stored in the existing context. Each call reads device data afresh.
     */
    ContextCreationRequest registrationData(String regionDomain) {
        Settings settings = newSseExchangeSettings(regionDomain);
        ClientInfo clientInfo = getSystemInformation();
        return new ContextCreationRequest(clientInfo, settings);
    }

    @Transactional(rollbackFor = ApplicationException.class)
    ClientInfo getSystemInformation() {
        // Any exception here is rewrapped under VAL.errorDuringInfoFetchFromSys with the cause
        // attached. This includes the one readSystemInformation throws when no system information
        // is stored.
        try {
            FTDSystemInformation ftdSystemInformation = readSystemInformation();
            LOGGER.info("Building the client info object for context creation.");

            ClientInfo clientInfo = new ClientInfo();
            // The name is set only when a hostname is known.
            getCurrentHostname().ifPresent(clientInfo::setName);
            clientInfo.setVersion(ftdSystemInformation.getSoftwareVersion());
            // The serial number is sent in the description field.
            clientInfo.setDescription(serialNumberRepository.getSerialNumber());
            clientInfo.setGuid(ftdSystemInformation.getApplianceUuid());
            clientInfo.setType(ftdSystemInformation.getPlatformModel());
            clientInfo.setIp(getDeviceIP());

            return clientInfo;
        } catch (Exception e) {
            throw new ApplicationException(new MessageData("VAL.errorDuringInfoFetchFromSys", new String[] {}), e);
        }
    }

    private FTDSystemInformation readSystemInformation() {
        LOGGER.info("Getting System Information.");

        // A missing object is an error, unlike a missing hostname or IP, because version, UUID and
        // model all come from it.
        return systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .orElseThrow(() -> {
                    LOGGER.error("Error getting FTDSystemInformation from System information object");
                    return new ApplicationException("GENERAL.unknownError", new String[] {});
                });
    }

    @VisibleForTesting
    Optional<String> getCurrentHostname() {
        // Empty when no hostname singleton exists, or when it exists but holds a null value.
        DeviceHostname hostname = Entities.getSingleton(entityRepository, DeviceHostname.class);
        if (hostname == null) {
            return Optional.empty();
        }
        LOGGER.info("Device Hostname = {}", hostname.getHostname());
        return Optional.ofNullable(hostname.getHostname());
    }

    @VisibleForTesting
    String getDeviceIP() {
        LOGGER.info("Getting device ip address");

        // A missing management IP does not stop enrollment; the unknown representation is sent
        // instead.
        ManagementIP managementIP = Entities.getSingleton(entityRepository, ManagementIP.class);
        if (managementIP == null) {
            LOGGER.info("Could not obtain the management IP.");
            return UNKNOWN_IP_ADDRESS_REPRESENTATION;
        }

        String ipAddress = toString(managementIP);
        LOGGER.info("Device IP Address = {}", ipAddress);
        return ipAddress;
    }

    private Settings newSseExchangeSettings(String regionDomain) {
        // Only the refresh interval comes from the properties reader; the other client settings
        // are fixed here or taken from the injected event properties.
        Registration registration = new Registration(connectorPropertiesReader.getIntervalRegistrationRefresh());
        Exchange exchange = new Exchange(registration, regionDomain);

        Auth auth = new Auth("<administration-auth-key>");
        Administration administration = new Administration(auth, ADMINISTRATION_URI);
        StatusCallBack statusCallBack = new StatusCallBack();
        Events events = new Events(ipsEventsURI, ipsEventsType);

        Client client = new Client(administration, statusCallBack, events);
        DataInput dataInput = getDataInput();

        return new Settings(client, exchange, dataInput);
    }

    private DataInput getDataInput() {
        // Always a one-element list: an entry named telemetry on topic fdm.telemetry.
        DataInput dataInput = new DataInput();

        List<Http> https = new ArrayList<>();
        Http http = new Http();
        http.setName(HTTP_NAME);
        http.setPort(HTTP_PORT);
        http.setTls(HTTP_TLS);
        http.setTopic(HTTP_TOPIC);
        https.add(http);

        dataInput.setHttp(https);
        return dataInput;
    }

    private String toString(ManagementIP managementIP) {
        // IPv4 takes priority, so an entity with both addresses yields its IPv4 one, and an entity
        // with neither yields the unknown representation.
        if (managementIP.getIpv4Address() != null) {
            return managementIP.getIpv4Address();
        }

        if (managementIP.getIpv6Address() != null) {
            return managementIP.getIpv6Address();
        }

        return UNKNOWN_IP_ADDRESS_REPRESENTATION;
    }
}
