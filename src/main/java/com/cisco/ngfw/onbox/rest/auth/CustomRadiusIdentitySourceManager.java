/*
 * Authenticates a user against the RADIUS servers of a RADIUS identity source group, failing over
 * between servers and then matching the user to a local account. authenticate hands the context to
 * the group loop. The loop takes the group's active server ids from the status manager and looks
 * up each server and the local users in bootstrap cache entries. For each server it runs the
 * external RADIUS client process through authenticateAgainstIdentitySource. Communication errors
 * mark the server inactive and move on to the next server, while a reject ends the attempt at
 * once. The status manager is the shared state: inactive servers are recorded there, and dead time
 * starts when the last active server fails.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IdentitySourceManager;
import com.cisco.ngfw.onbox.backend.repositories.RadiusIdentitySourceManager;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.repositories.auth.utils.RadClientResponse;
import com.cisco.ngfw.onbox.backend.repositories.auth.utils.RadClientUtils;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.AAAIdentitySourceCommunicationException;
import com.cisco.ngfw.onbox.exceptions.AuthenticationRequestRejectException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class CustomRadiusIdentitySourceManager implements IdentitySourceManager<RadiusIdentitySource> {

    protected UserRepository userRepository;
    protected ConfigurationEntityRepository configurationEntityRepository;
    protected ProcessTaskHelper processTaskHelper = new ProcessTaskHelper();
    protected AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;
    /**
     * Used only for the management IP lookup, which runs as an internal request with an empty user
     * name.
     */
    final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    private static final Logger LOGGER = LoggerFactory.getLogger(RadiusIdentitySourceManager.class);
    protected RadClientUtils radClientUtils;
    protected ManagementEntityService managementEntityService;
    protected NGFWCache ngfwCache;
    /**
     * Passed as maxFailedAttempts by the connection test, so the retries argument it receives is
     * not used and the process timeout covers one attempt.
     */
    private final static int TEST_CONNECTION_RETRIES = 1;
    protected AtomicBoolean isDictInitialized = null;
    String roleAdmin = "ROLE_ADMIN";

    /**
     * Every collaborator is fetched from the Spring context once, so all six beans must already be
     * defined; getBean throws if one is missing. processTaskHelper is created directly instead.
     */
    public CustomRadiusIdentitySourceManager(ApplicationContext context) {
        isDictInitialized = new AtomicBoolean();
        configurationEntityRepository = context.getBean(ConfigurationEntityRepository.class);
        managementEntityService = context.getBean(ManagementEntityService.class);
        userRepository = context.getBean(UserRepository.class);
        aaaIdentitySourceStatusManager = context.getBean(AAAIdentitySourceStatusManager.class);
        radClientUtils = context.getBean(RadClientUtils.class);
        ngfwCache = context.getBean(NGFWCache.class);
    }

    @Override
    public boolean testConnectionViaUserAuthentication(RadiusIdentitySource radiusIdentitySource, String username, EncryptedString password, int retries) {

        // Makes a single attempt with no source IP. Reject and communication exceptions propagate
        // to the caller; a reply without a SUCCESSFUL status is such a reject.
        RadClientResponse response = authenticateAgainstIdentitySource(radiusIdentitySource, username, password, TEST_CONNECTION_RETRIES, null);
        // authenticateAgainstIdentitySource only returns when the status is SUCCESSFUL, so when a
        // response arrives here the result is true.
        if (response.getStatus() != null) {
            return response.getStatus().equals(AuthenticationStatus.SUCCESSFUL);
        }
        LOGGER.info("Did not get a status from the RadClient response");
        return false;
    }

    @Override
    public AuthenticationContext authenticate(AuthenticationContext authenticationContext) {
        // Using authentication using identity Source group
        return authenticateAgainstIdentitySourceGroup(authenticationContext);
    }

    @Override
    public AuthenticationContext authorization(AuthenticationContext authenticationContext) {
        // No authorization step is done by this manager; callers always get null.
        return null;
    }

    @Override
    public AuthenticationContext accounting(AuthenticationContext authenticationContext) {
        // No accounting is done either; always returns null.
        return null;
    }

    public AuthenticationContext authenticateAgainstIdentitySourceGroup(AuthenticationContext authenticationContext) {
        // The context's identity source must be a RadiusIdentitySourceGroup, or this cast throws
        // ClassCastException.
        RadiusIdentitySourceGroup identitySource = (RadiusIdentitySourceGroup) authenticationContext.getIdentitySource();
        String username = authenticationContext.getUsername();
        // Servers are tried in the order of this list, read once before the loop; a null list goes
        // straight to the FAILED result.
        List<String> activeProviderIds = this.aaaIdentitySourceStatusManager.getActiveIdentitySources(identitySource.getUuid());
        if (activeProviderIds != null) {
            for (String activeAAAProviderID : activeProviderIds) {
                RadiusIdentitySource radiusProvider = null;
                // Server definitions come from the bootstrap cache on every pass, not from the
                // repository; if the key is absent or not an EntityList, the id is skipped.
                Object radiusProviderList = ngfwCache.getKey("radiusIdentitySourceEntityList_bootstrap");
                if (radiusProviderList != null && radiusProviderList instanceof EntityList) {
                    EntityList<RadiusIdentitySource> radiusProviderList1 = (EntityList<RadiusIdentitySource>)radiusProviderList;
                    for (RadiusIdentitySource id : radiusProviderList1.getEntities()) {
                        // Uuids are compared case-insensitively and the first match is taken.
                        if (id.getUuid().equalsIgnoreCase(activeAAAProviderID)) {
                            radiusProvider = id;
                            break;
                        }
                    }
                }
                // An id without a cached server is skipped and leaves the context's status and
                // messages unchanged.
                if (radiusProvider != null) {
                    try {
                        // Returns normally only on a SUCCESSFUL reply, and then it has copied the
                        // reply's AVPs and cleared messages left by earlier failovers.
                        this.authenticateAgainstIdentitySourceWithAvps(radiusProvider, authenticationContext);
                        // Look up the matching local user after a successful RADIUS authentication
                        Object userListBootstrap = ngfwCache.getKey("userList_bootstrap");
                        if (userListBootstrap !=null && userListBootstrap instanceof EntityList) {
                            EntityList<User> userEntityList = (EntityList) userListBootstrap;
                            for (User user: userEntityList.getEntities()) {
                                // The local user must match both the name and the group's uuid,
                                // case-insensitively. If no user matches, the loop goes on and
                                // authenticates again against the next active server, ending
                                // FAILED if none gives a user.
                                if (user.getName().equalsIgnoreCase(username) && user.getIdentitySourceId().equalsIgnoreCase(identitySource.getUuid())) {
                                    authenticationContext.setUser(user);
                                    authenticationContext.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
                                    return authenticationContext;
                                }
                            }
                        }
                    }
                    catch (AAAIdentitySourceCommunicationException authEx) {
                        // The server is recorded as inactive for this group, so later calls to
                        // getActiveIdentitySources may leave it out.
                        this.aaaIdentitySourceStatusManager.setIdentitySourceInactive(identitySource.getUuid(), radiusProvider.getUuid());
                        // Compares with the last id of the snapshot taken before the loop. With
                        // active ids [A, B], a failure on A only marks A inactive, but a failure
                        // on B also resets the group's status map and starts its dead time.
                        if (activeProviderIds.get(activeProviderIds.size() - 1).equals(radiusProvider.getUuid())) {
                            this.aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap(identitySource);
                            this.aaaIdentitySourceStatusManager.startDeadTime(identitySource);
                        }
                        // FAILED and the message are provisional; a later server that succeeds
                        // sets SUCCESSFUL, and its AVP step clears these messages.
                        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                        authenticationContext.addErrorMessage(new MessageData("AAA.errorConnectingToRadiusIdentitySource", new String[] {}));
                        // Continue trying the other primary server(s) in the rotation
                    }
                    // User Authentication has failed, we don't want to continue sending further authentication requests to
                    // other servers in the list.
                    catch (AuthenticationRequestRejectException rejectException) {
                        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                        // The collector's supplier is getErrorMessages, so the exception's
                        // messages are appended to the collection that getter returns instead of
                        // to a new list.
                        rejectException.getAllMessages().stream().collect(Collectors.toCollection(authenticationContext::getErrorMessages));
                        return authenticationContext;
                    }
                }
            }
        }
        // Reached when there are no active ids, when no id matches a cached server, when every
        // server had a communication error, or when no local user matched.
        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
        return authenticationContext;
    }

    public RadClientResponse authenticateAgainstIdentitySource(RadiusIdentitySource radiusIdentitySource,
                                        String username, EncryptedString password, int maxFailedAttempts, String sourceIp) {
        boolean isServerIpv4 = true;
        boolean isIpv4 = true;
        InetAddress serverIp = null;
        // Default NAS IP, kept with isIpv4 true unless exactly one management IP is configured.
        String nasIp = "0.0.0.0";
        try {
            // A host that cannot be resolved is thrown as a communication error, so the group loop
            // fails over to the next server.
            serverIp = RadClientUtils.getInetAddress(radiusIdentitySource.getHost());
            isServerIpv4 = RadClientUtils.isResolvedHostIpv4(serverIp);
        } catch (UnknownHostException e) {
            LOGGER.error("Could not resolve RADIUS provider address " + radiusIdentitySource.getHost() + ":\n" + e.getStackTrace());
            throw new AAAIdentitySourceCommunicationException("AAA.unableToResolveRadiusServerIdentitySource", new String[] {});
        }
        // Get the command Line for connecting to RadiusClientUtil and perform basic Auth.
        // RadClient, this command Line would accept the NAS IP by default as "0.0.0.0"
        String sourceIpAVP = "";
        // The connection test passes a null source IP, so no Framed address attribute is sent.
        if (sourceIp != null) {
            try {
                // The attribute name follows the address family of the resolved source IP:
                // Framed-IP-Address for IPv4, Framed-IPv6-Address otherwise.
                sourceIpAVP = RadClientUtils.isResolvedHostIpv4(RadClientUtils.getInetAddress(sourceIp))
                    ? RadClientUtils.constructAttributeValuePair("Framed-IP-Address", sourceIp)
                    : RadClientUtils .constructAttributeValuePair("Framed-IPv6-Address", sourceIp);
            }
            catch (UnknownHostException ex) {
                LOGGER.error("Unable to resolve source IP version for incoming HTTP request; could not obtain the IP version");
                // This is thrown as a reject, which ends the group loop without trying other
                // servers.
                throw new AuthenticationRequestRejectException("AAA.unableToResolveSourceIP");
            }
        }
        // The command is built from the resolved server address with any slash removed. The
        // server's address family selects the IPv4 or IPv6 form, and maxFailedAttempts is passed
        // along as the retry count.
        String radClientCommand[] =
            RadClientUtils.constructRadClientCommand(serverIp.getHostAddress().replace("/", ""),
                radiusIdentitySource.getServerAuthenticationPort(),
                radiusIdentitySource.getServerSecretKey(), isServerIpv4, radiusIdentitySource.getTimeout(),
                maxFailedAttempts);

        // Configurable NAS-Ip-Address
        EntityList<ManagementIP> miL = null;
        try {
            // A failed lookup is turned into a badCredentials reject, so it stops the group loop
            // instead of failing over.
            miL = this.managementEntityService.getAll(ManagementIP.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, this.serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Error when trying to get host IP address. " + e.getStackTrace());
            throw new AuthenticationRequestRejectException("AAA.badCredentials");
        }
        if (miL != null && miL.getEntities() != null && miL.getEntities().size() == 1) {
            ManagementIP managementIP = miL.getEntities().iterator().next();
            // IPv4 is preferred; if the entity has neither address, the defaults stay.
            if (managementIP.getIpv4Address() != null) {
                nasIp = managementIP.getIpv4Address();
                isIpv4 = true;
            } else if (managementIP.getIpv6Address() != null) {
                nasIp = managementIP.getIpv6Address();
                isIpv4 = false;
            }
        }
        // Username, password, source attribute and NAS IP go to the process through stdin, not
        // through the command array.
        String cmdLineInput = this.radClientUtils.getRadClientCmdLineInput(username, password,
            sourceIpAVP, nasIp, isIpv4);
        // Each attempt gets the server timeout in milliseconds plus 10000, multiplied by the
        // attempt count. For example, a timeout of 5 with 3 attempts gives 15000 + 30000 = 45000.
        int timeout = ((radiusIdentitySource.getTimeout() * 1000) * maxFailedAttempts) + ((10 * 1000) * maxFailedAttempts);
        ProcessResponse processResponse = processTaskHelper.executeWithTimeoutAndStdin(radClientCommand, timeout, true, cmdLineInput);
        // The client's output is parsed into a status and AVP attributes; a null result is handled
        // as a timeout below.
        RadClientResponse response = this.radClientUtils.parseRadClientOutput(processResponse.getResult());
        // An unparseable or missing reply counts as a timeout. The communication exception makes
        // the group loop fail over to the next server, while any status other than SUCCESSFUL
        // below, including a missing one, rejects and stops the loop.
        if (response == null) {
            LOGGER.info(String.format("Timed-out connecting to RADIUS provider %s:%d; response from RADIUS provider: null response",
                radiusIdentitySource.getHost(), radiusIdentitySource.getServerAuthenticationPort()));
            throw new AAAIdentitySourceCommunicationException("AAA.timedOutConnectingToRadiusIdentitySource", new String[] {});
        }
        if (response.getStatus() != AuthenticationStatus.SUCCESSFUL) {
            LOGGER.info(String.format("Bad Credentials; received a reply other than AccessAccept from RADIUS provider %s:%d;" ,
                radiusIdentitySource.getHost(), radiusIdentitySource.getServerAuthenticationPort()));
            throw new AuthenticationRequestRejectException("AAA.badCredentials");
        }
        return response;
    }

    public AuthenticationContext authenticateAgainstIdentitySourceWithAvps(RadiusIdentitySource identitySource,
                                                                         AuthenticationContext authenticationContext) {
        // The retry count is the group's maxFailedAttempts, so the context's identity source must
        // again be a RadiusIdentitySourceGroup. The source IP comes from the context.
        return setAllAvpsInAuthContext(authenticateAgainstIdentitySource(identitySource,
            authenticationContext.getUsername(), authenticationContext.getPassword(),
            ((RadiusIdentitySourceGroup)authenticationContext.getIdentitySource()).getMaxFailedAttempts(),
            authenticationContext.getSourceIp()), authenticationContext);
    }

    protected AuthenticationContext setAllAvpsInAuthContext(RadClientResponse response,
                                                            AuthenticationContext authenticationContext) {
        // Attributes are copied only on SUCCESSFUL, and the clear drops messages added by earlier
        // failed servers. The context's status is not set here; the caller sets it once a local
        // user is found.
        if (response.getStatus() != null && AuthenticationStatus.SUCCESSFUL.equals(response.getStatus())) {
            authenticationContext.getErrorMessages().clear();
            authenticationContext.setAvpAttributes(response.getAttributes());
        }
        return authenticationContext;
    }
}
