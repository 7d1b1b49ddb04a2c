package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.auth.utils.RadClientResponse;
import com.cisco.ngfw.onbox.backend.repositories.auth.utils.RadClientUtils;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.AAAIdentitySourceCommunicationException;
import com.cisco.ngfw.onbox.exceptions.AuthenticationRequestRejectException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Radius Identity source manager
 *
 */
@Component
public class RadiusIdentitySourceManager implements IdentitySourceManager<RadiusIdentitySource> {
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    protected ManagementEntityService service;
    @Autowired
    protected UserRepository userRepository;
    @Autowired
    protected ProcessTaskHelper processTaskHelper;
    @Autowired
    protected AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    /**
     * Internal lookups run with an empty user name and are not marked as client requests.
     */
    final ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);

    private static final Logger LOGGER = LoggerFactory.getLogger(RadiusIdentitySourceManager.class);
    /**
     * Connection tests always make one attempt; the retries argument is ignored.
     */
    private static final int TEST_CONNECTION_RETRIES = 1;

    protected AtomicBoolean isDictInitialized;
    {
        isDictInitialized = new AtomicBoolean();
    }

    @Value("${fdm.authority.userrole.name.admin}")
    String roleAdmin;

    @Autowired
    RadClientUtils radClientUtils;
    @Autowired
    ManagementEntityService managementEntityService;

    @Override
    public boolean testConnectionViaUserAuthentication(RadiusIdentitySource radiusIdentitySource, String username,
            EncryptedString password, int retries) {
        // A rejection or an unreachable server throws from this call rather than returning false.
        RadClientResponse response = authenticateAgainstIdentitySource(radiusIdentitySource, username, password,
                TEST_CONNECTION_RETRIES, null);
        if (response.getStatus() != null) {
            return response.getStatus().equals(AuthenticationStatus.SUCCESSFUL);
        }
        LOGGER.info("Did not get a status from the RadClient response");
        return false;
    }

    @Override
    public AuthenticationContext authenticate(AuthenticationContext authenticationContext) {
        return authenticateAgainstIdentitySourceGroup(authenticationContext);
    }

    @Override
    public AuthenticationContext authorization(AuthenticationContext authenticationContext) {
        // Authorization is not implemented for RADIUS and always returns null.
        return null;
    }

    @Override
    public AuthenticationContext accounting(AuthenticationContext authenticationContext) {
        return null;
    }

    /**
     * Authenticates a provided user's credentials against all ranked identity sources in a group
     * A successful request will return when at least one ranked identity source is able to successfully authenticate the user
     * An unsuccessful attempt will mark a radius identity source as "inactive" and add an error message to the context
     * A failed request will return when a user provides a bad credential
     * A failed request will return when all identity sources in the group are inactive
     * @param authenticationContext Authentication context, the entrypoint into the authentication pipeline for users
     * @return authenticationContext with its authentication status set to failed or successful, and avp debug information if authentication was successful
     */
    public AuthenticationContext authenticateAgainstIdentitySourceGroup(AuthenticationContext authenticationContext) {
        RadiusIdentitySourceGroup identitySource = (RadiusIdentitySourceGroup) authenticationContext.getIdentitySource();
        String username = authenticationContext.getUsername();
        RepositoryParam repositoryParam = new RepositoryParam().userName(username);

        // Active providers are tried in list order; the first success ends the loop.
        List<String> activeProviderIds = aaaIdentitySourceStatusManager.getActiveIdentitySources(identitySource.getUuid());

        if (activeProviderIds != null) {
            for (String activeAAAProviderID : activeProviderIds) {
                RadiusIdentitySource radiusProvider = configurationEntityRepository
                        .getObjectByUuid(RadiusIdentitySource.class, activeAAAProviderID, serviceParam);

                if (radiusProvider != null) {
                    try {
                        // Throws on failure, so the user and SUCCESSFUL status are set only once
                        // the server accepts.
                        authenticateAgainstIdentitySourceWithAvps(radiusProvider, authenticationContext);
                        authenticationContext.setUser(userRepository.getExistingUser(username, identitySource.getUuid(), repositoryParam));
                        authenticationContext.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);

                        return authenticationContext;
                    } catch (AAAIdentitySourceCommunicationException ex) {
                        // The provider stays inactive and the next active provider is tried.
                        aaaIdentitySourceStatusManager.setIdentitySourceInactive(identitySource.getUuid(), radiusProvider.getUuid());

                        // The last active provider failed as well: reset the group status and start its dead time
                        if (activeProviderIds.get(activeProviderIds.size() - 1).equals(radiusProvider.getUuid())) {
                            aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap(identitySource);
                            aaaIdentitySourceStatusManager.startDeadTime(identitySource);
                        }

                        // Kept FAILED in case no later provider succeeds; the error messages build
                        // up across providers.
                        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                        authenticationContext.addErrorMessage(
                            new MessageData("AAA.errorConnectingToRadiusIdentitySource"));
                    } catch (AuthenticationRequestRejectException ex) {
                        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                        // A rejection is final: the credentials were checked, so other providers
                        // are not tried.
                        ex.getAllMessages().stream().collect(Collectors.toCollection(() -> authenticationContext.getErrorMessages()));

                        return authenticationContext;
                    }
                }
            }
        }

        // Reached when there are no active providers, none resolve, or every one fails to
        // communicate.
        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
        return authenticationContext;
    }

    /**
     * Authenticates a provided user's credentials against a specific Radius Identity Source
     *
     * Throws AAAIdentitySourceCommunicationException when the server can't be resolved or doesn't answer,
     * and AuthenticationRequestRejectException when the credentials are rejected.
     *
     * @param radiusIdentitySource RADIUS server to authenticate against
     * @param username user name to authenticate
     * @param password password of the user
     * @param maxFailedAttempts number of attempts made against the server
     * @param sourceIp IPv4 or IPv6 of originating source.
     * @return the parsed response of the RADIUS server
     */
    public RadClientResponse authenticateAgainstIdentitySource(RadiusIdentitySource radiusIdentitySource,
            String username, EncryptedString password, int maxFailedAttempts, String sourceIp) {

        // Both flags are reassigned before use; the initial values are never read.
        boolean isServerIpv4 = true;
        boolean isIpv4 = true;
        /*
         * Default NAS-IP-Address, used when the management IP can't be determined.
         */
        String nasIp = "0.0.0.0";
        // An empty value means no framed-address attribute is sent.
        String sourceIpAVP = "";
        InetAddress serverIp; // IP address of the Radius Server

        // Checks if IP address is IPv4 or IPv6. It will throw exception if IP is not resolvable.
        try {
            // A host that doesn't resolve counts as a server communication failure, so the group
            // moves on to the next provider.
            serverIp = RadClientUtils.getInetAddress(radiusIdentitySource.getHost());
            isServerIpv4 = RadClientUtils.isResolvedHostIpv4(serverIp);
        } catch (UnknownHostException e) {
            LOGGER.error("Could not resolve RADIUS provider address " + radiusIdentitySource.getHost() + ":", e);
            throw new AAAIdentitySourceCommunicationException("AAA.unableToResolveRadiusServerIdentitySource");
        }

        if (sourceIp != null) {
            try {
                // The attribute name follows the source address family, IPv4 or IPv6.
                sourceIpAVP = RadClientUtils.isResolvedHostIpv4(RadClientUtils.getInetAddress(sourceIp))
                        ? RadClientUtils.constructAttributeValuePair("Framed-IP-Address", sourceIp)
                        : RadClientUtils.constructAttributeValuePair("Framed-IPv6-Address", sourceIp);
            } catch (UnknownHostException ex) {
            LOGGER.error("Unable to resolve source IP version for incoming HTTP request; could not obtain the IP version");
            // An unresolvable source IP is a rejection, so it stops the whole group attempt
            // instead of trying other servers.
            throw new AuthenticationRequestRejectException("AAA.unableToResolveSourceIP");
            }
        }
        /*
         * The RADIUS server may be either IPv4 or IPv6.
         */
        String[] radClientCommand = RadClientUtils.constructRadClientCommand(serverIp.getHostAddress().replace("/", ""),
                                                                    radiusIdentitySource.getServerAuthenticationPort(),
                                                                    radiusIdentitySource.getServerSecretKey(),
                                                                    isServerIpv4, radiusIdentitySource.getTimeout(),
                                                                    maxFailedAttempts);

        EntityList<ManagementIP> miL;
        // Get sent Radius NAS-IP-Address
        try {
            // Limits of -1 fetch every management IP.
            miL = managementEntityService.getAll(ManagementIP.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Error when trying to get host IP address.", e);
            // Treated as a rejection, so a lookup failure doesn't mark the server inactive.
            throw new AuthenticationRequestRejectException("AAA.badCredentials");
        }

        if(miL != null && miL.getEntities() != null && miL.getEntities().size() == 1) {
            ManagementIP managementIP = miL.getEntities().iterator().next();
            // IPv4 takes precedence when both addresses are set.
            if(managementIP.getIpv4Address() != null) {
                nasIp = managementIP.getIpv4Address();
                isIpv4 = true;
            } else if(managementIP.getIpv6Address() != null) {
                nasIp = managementIP.getIpv6Address();
                isIpv4 = false;
            }
        }

        String cmdLineInput = radClientUtils.getRadClientCmdLineInput(username, password, sourceIpAVP, nasIp, isIpv4);

        // Overall timeout: the server timeout in seconds plus 10 extra seconds, for each attempt
        int timeout = radiusIdentitySource.getTimeout() * 1000 * maxFailedAttempts +
                        (10000 * maxFailedAttempts);
        // Credentials go through stdin rather than command-line arguments.
        ProcessResponse processResponse = processTaskHelper.executeWithTimeoutAndStdin(radClientCommand, timeout, true, cmdLineInput);
        RadClientResponse response = radClientUtils.parseRadClientOutput(processResponse.getResult());

        // A null parse result is taken as a timeout and treated as a communication failure, which
        // makes the server inactive.
        if (response == null) {
            LOGGER.info(
                String.format("Timed-out connecting to RADIUS provider %s:%d; response from RADIUS provider: null response",
                radiusIdentitySource.getHost(), radiusIdentitySource.getServerAuthenticationPort()));
            throw new AAAIdentitySourceCommunicationException("AAA.timedOutConnectingToRadiusIdentitySource");
        }

        // Any status other than SUCCESSFUL, including a missing one, is a rejection.
        if (response.getStatus() != AuthenticationStatus.SUCCESSFUL) {
            LOGGER.info(
                String.format("Bad Credentials; received a reply other than AccessAccept from RADIUS provider %s:%d;",
                radiusIdentitySource.getHost(), radiusIdentitySource.getServerAuthenticationPort()));
            throw new AuthenticationRequestRejectException("AAA.badCredentials");
        }

        return response;
    }

    /**
     * Authenticates the context's credentials against the given radius identity source and stores the returned AVPs in the context
     * @return the updated authentication context
     */
    public AuthenticationContext authenticateAgainstIdentitySourceWithAvps(RadiusIdentitySource identitySource,
            AuthenticationContext authenticationContext) {
        // The attempt count comes from the group, so the context's identity source must be a
        // RadiusIdentitySourceGroup.
        return setAllAvpsInAuthContext(authenticateAgainstIdentitySource(identitySource,
                authenticationContext.getUsername(), authenticationContext.getPassword(),
                ((RadiusIdentitySourceGroup) authenticationContext.getIdentitySource()).getMaxFailedAttempts(),
                authenticationContext.getSourceIp()), authenticationContext);
    }

    /**
     * Sets the AvpAttributes in the context to the attributes of the response if its status is successful
     * @param response RadClientResponse returned by authenticateAgainstIdentitySource
     * @param authenticationContext Authentication context that is sent back as the return instance
     * @return the updated authentication context
     */
    protected AuthenticationContext setAllAvpsInAuthContext(RadClientResponse response,
            AuthenticationContext authenticationContext) {
        // A null or FAILED status leaves the context unchanged.
        if (response.getStatus() != null && AuthenticationStatus.SUCCESSFUL.equals(response.getStatus())) {
            // clear errors left by earlier failed providers
            authenticationContext.getErrorMessages().clear();
            // Replaces the context's attributes with the ones the server returned.
            authenticationContext.setAvpAttributes(response.getAttributes());
        }

        return authenticationContext;
    }

}
