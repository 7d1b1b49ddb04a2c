/*
 * Turns a remote-access VPN connection profile into device CLI lines for create, update and
 * delete. Create builds the whole tunnel group: SAML server lines, the tunnel-group line,
 * general-attributes lines (server groups, address pools, username handling, DHCP servers,
 * secondary auth), then webvpn-attributes lines and group aliases and URLs. Update first asks
 * RaVpnProfileDeltaCliDiffer for a delta. If it declines, the deployed profile is negated and the
 * full set is rebuilt. Every line carries the profile's UUID, and sub-commands hang off a
 * general-attributes or webvpn-attributes head command built fresh for each use.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.SAMLServerCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CertificateUserNameSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.ClientAuthMethod;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.PasswordType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameFromCertificate;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameIdentitySource;
import com.cisco.ngfw.onbox.models.vpn.ravpn.SecondaryAuthenticationSettings;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * CLI generator for {@link RaVpnConnectionProfile}
 * </p>
 */
public class RaVpnConnectionProfileCliGenerator extends ConfigEntityCliGenerator<RaVpnConnectionProfile> {
    private static Logger logger = LoggerFactory.getLogger(RaVpnConnectionProfileCliGenerator.class);

    /**
     * Built-in tunnel group name that gets special handling: no "type remote-access" line is
     * emitted for it, and deleting it removes only its two attribute blocks instead of clearing
     * the whole group.
     */
    private static final String DEFAULT_WEB_VPN_GROUP = "DefaultWEBVPNGroup";

    /**
     * A new profile has no deployed state to undo, so the result is just the full line set for the
     * committed object.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(RaVpnConnectionProfile committedObject,
                                                      DeltaGenContext context) {
        final ArrayList<CliCommand> cliCommands = new ArrayList<>();
        generateFullCliLines(committedObject, context, cliCommands);
        return cliCommands;
    }

    /**
     * The differ receives both the committed and the deployed copy and writes its delta lines into
     * the shared list when it can express the change as a delta.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(RaVpnConnectionProfile committedObject,
                                                      RaVpnConnectionProfile deployedObject, DeltaGenContext context) {
        final List<CliCommand> cliCommands = new ArrayList<>();

        final RaVpnProfileDeltaCliDiffer cliDiffer =
                new RaVpnProfileDeltaCliDiffer(committedObject, deployedObject, context);

        // A true return means the delta is complete. On false, the fallback path below rebuilds
        // the profile from scratch.
        if (cliDiffer.generateDeltaCliLines(cliCommands)) {
            logger.info("generateUpdateCliCommands - true delta CLI is generated with updating {}",
                    committedObject.getName());
        } else {
            // Negation has to come before the full rebuild, because a "clear configure
            // tunnel-group" placed after the new lines would wipe them out.
            negateDeployedProfile(deployedObject, cliCommands);
            generateFullCliLines(committedObject, context, cliCommands);
        }
        return cliCommands;
    }

    /**
     * Deletion is only the negation of the deployed profile. Because negateDeployedProfile skips
     * null, a null input yields an empty list.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(RaVpnConnectionProfile deployedObject, DeltaGenContext context) {
        final List<CliCommand> cliCommands = new ArrayList<>();
        negateDeployedProfile(deployedObject, cliCommands);
        return cliCommands;
    }

    /**
     * The profile is regenerated for a direct dependency change, or for any change to a
     * RadiusIdentitySource whatever its depth in the dependency graph. Other indirect changes are
     * ignored.
     */
    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild, V originalChild,
                                                                             DeltaGenContext context) {
        return isFirstLevelDependency(affectedMetadata) ||
                (updatedChild instanceof RadiusIdentitySource);
    }

    /**
     * A null profile adds nothing. For the built-in group, the code removes the general-attributes
     * and webvpn-attributes blocks as two separate lines. For any other name, one line clears the
     * whole group, for example "clear configure tunnel-group Corp" for a profile named Corp. Lines
     * are appended, never inserted, so callers control ordering.
     */
    public void negateDeployedProfile(RaVpnConnectionProfile raVpnConnectionProfile, List<CliCommand> cliCommands) {
        if (raVpnConnectionProfile != null) {
            if (DEFAULT_WEB_VPN_GROUP.equals(raVpnConnectionProfile.getName())) {
               cliCommands.add(CliCommand.newCommand(
                      raVpnConnectionProfile.getUuid(),
                       CommandType.NO_VPN_TUNNEL_GROUP,
                       "no tunnel-group " + DEFAULT_WEB_VPN_GROUP
                              + " general-attributes"));
               cliCommands.add(CliCommand.newCommand(
                      raVpnConnectionProfile.getUuid(),
                       CommandType.NO_VPN_TUNNEL_GROUP,
                       "no tunnel-group " + DEFAULT_WEB_VPN_GROUP
                              + " webvpn-attributes"));
            } else {
                cliCommands.add(CliCommand.newCommand(
                        raVpnConnectionProfile.getUuid(),
                        CommandType.NO_VPN_TUNNEL_GROUP,
                        "clear configure tunnel-group " + raVpnConnectionProfile.getName()));
            }
        }
    }

    /**
     * The order of emission is fixed: SAML server definitions, the tunnel-group and
     * general-attributes head, authentication, authorization and accounting groups, pools, strip
     * flags, DHCP servers, certificate usernames, secondary auth, webvpn attributes, and finally
     * aliases and URLs. A null profile adds nothing.
     */
    private void generateFullCliLines(RaVpnConnectionProfile raVpnConnectionProfile,
                                      DeltaGenContext context,
                                      List<CliCommand> cliCommands) {
        if (raVpnConnectionProfile != null) {

            // SAML Server commands
            generateSAMLServerCommands(cliCommands, context, raVpnConnectionProfile);

            // Tunnel Group command
            generateTunnelGroupCommand(cliCommands, raVpnConnectionProfile);

            // Authentication Server Group Command
            generateAuthenticationIdentitySourceCommand(cliCommands, context, raVpnConnectionProfile);

            // Authorization Server Group Command
            generateAuthorizationIdentitySourceCommand(cliCommands, context, raVpnConnectionProfile);

            // Accounting Server Group Command
            generateAccountingIdentitySourceCommand(cliCommands, context, raVpnConnectionProfile);

            // This single head object is reused for the pool, strip and DHCP sub-commands below.
            // Other helpers build their own heads with identical text.
            CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);

            // Each pool is re-read from the context by UUID, so the name used is the latest one
            // and not the copy held in the profile. Names are joined with spaces, so pools A and B
            // give "address-pool A B".
            if (!raVpnConnectionProfile.getIpv4LocalAddressPool().isEmpty()) {
                String ipv4PoolName = "";
                for (NetworkObject ipv4Nw : raVpnConnectionProfile.getIpv4LocalAddressPool()) {
                    final NetworkObject ipv4Pool = context.fetchLatestEntity(NetworkObject.class, ipv4Nw.getUuid());
                    ipv4PoolName += NetworkObjectCliGenerator.getLinaCliName(ipv4Pool) + " ";
                }
                if (!ipv4PoolName.isEmpty()) {
                    cliCommands.add(headCommand.newSubCommand("address-pool " + ipv4PoolName.trim()));
                }
            }

            // This mirrors the IPv4 pool handling and emits the "ipv6-address-pool" keyword.
            if (!raVpnConnectionProfile.getIpv6LocalAddressPool().isEmpty()) {
                String ipv6PoolName = "";
                for (NetworkObject ipv6Nw : raVpnConnectionProfile.getIpv6LocalAddressPool()) {
                    final NetworkObject ipv6Pool = context.fetchLatestEntity(NetworkObject.class, ipv6Nw.getUuid());
                    ipv6PoolName += NetworkObjectCliGenerator.getLinaCliName(ipv6Pool) + " ";
                }
                if (!ipv6PoolName.isEmpty()) {
                    cliCommands.add(headCommand.newSubCommand("ipv6-address-pool " + ipv6PoolName.trim()));
                }
            }

            if (raVpnConnectionProfile.getStripGroupFromUsername()) {
                cliCommands.add(headCommand.newSubCommand("strip-group"));
            }

            if (raVpnConnectionProfile.getStripRealmFromUsername()) {
                cliCommands.add(headCommand.newSubCommand("strip-realm"));
            }

            // One "dhcp-server" line is written per server, in the set's sorted order. The IP
            // address comes from the object held by the profile, with no re-fetch from the
            // context.
            final SortedSet<NetworkObject> dhcpServerList =
                    raVpnConnectionProfile.getDhcpServersForAddressAssignment();
            if (!dhcpServerList.isEmpty()) {
                for (NetworkObject dhcpServer : dhcpServerList) {
                    cliCommands.add(headCommand.newSubCommand("dhcp-server " + dhcpServer.getIpAddress()));
                }
            }

            // FALSE selects the primary certificate username settings. The secondary variant is
            // emitted later from generateSecondaryAuthCommands.
            generateCommandsFromCertificateUserNameSettings(raVpnConnectionProfile,
                    cliCommands, Boolean.FALSE);

            // Secondary Auth CLIs
            generateSecondaryAuthCommands(raVpnConnectionProfile, cliCommands);

            // WebVPN Attributes Command
            generateWebVpnAttributes(raVpnConnectionProfile, cliCommands);

            // Group Alias and Group Url Commands
            generateGroupAliasUrlCommand(raVpnConnectionProfile, cliCommands);


        }
    }

    /**
     * The source is re-read by UUID. A LocalIdentitySource becomes the keyword LOCAL instead of
     * its name, so a source named "Acct" gives "accounting-server-group Acct" while a local source
     * gives "accounting-server-group LOCAL". The head command is built here only when a line is
     * actually added.
     */
    private void generateAccountingIdentitySourceCommand(List<CliCommand> cliCommands, DeltaGenContext context,
                                                         RaVpnConnectionProfile raVpnConnectionProfile) {
        final IdentitySourceBase accountingIdentitySourceBase = raVpnConnectionProfile.getAccountingIdentitySource();
        if (accountingIdentitySourceBase != null) {
            logger.warn("Added accounting-server-group " + accountingIdentitySourceBase);
            final IdentitySourceBase accountingServer = context.fetchLatestEntity(IdentitySourceBase.class,
                    accountingIdentitySourceBase.getUuid());

            String accountingServerGroupCli = "accounting-server-group " + accountingServer.getName();

            if (accountingServer instanceof LocalIdentitySource) {
                accountingServerGroupCli = "accounting-server-group LOCAL";
            }

            final CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
            cliCommands.add(headCommand.newSubCommand(accountingServerGroupCli));
        }
    }

    /**
     * This follows the same pattern as accounting, except that a null result from the context
     * fetch is tolerated: in that case no authorization line is written.
     */
    private void generateAuthorizationIdentitySourceCommand(List<CliCommand> cliCommands, DeltaGenContext context,
                                                            RaVpnConnectionProfile raVpnConnectionProfile) {
        final IdentitySourceBase authorizationIdentitySourceBase = raVpnConnectionProfile.getAuthorizationIdentitySource();
        if (authorizationIdentitySourceBase != null) {
            logger.warn("Added authorization-server-group " + authorizationIdentitySourceBase);
            final IdentitySourceBase authorizationServer = context.fetchLatestEntity(IdentitySourceBase.class,
                    authorizationIdentitySourceBase.getUuid());

            if (authorizationServer != null) {
                String authorizationServerGroupCli = "authorization-server-group " + authorizationServer.getName();

                if (authorizationServer instanceof LocalIdentitySource) {
                    authorizationServerGroupCli = "authorization-server-group LOCAL";
                }

                final CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
                cliCommands.add(headCommand.newSubCommand(authorizationServerGroupCli));
            }
        }
    }

    /**
     * Lines go under the webvpn-attributes head. Aliases come from
     * RaVpnProfileDeltaCliDiffer.resolvedGroupAliases, so the full and delta paths use the same
     * alias set. Each alias and URL gets its own "... enable" line.
     */
    private void generateGroupAliasUrlCommand(RaVpnConnectionProfile raVpnConnectionProfile, List<CliCommand> cliCommands) {
        if (raVpnConnectionProfile != null && cliCommands != null) {
            final CliCommand headCommand = createWebVpnHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);

            final Set<String> groupAliasList =
                    RaVpnProfileDeltaCliDiffer.resolvedGroupAliases(raVpnConnectionProfile);
            for (String groupAlias : groupAliasList) {
                cliCommands.add(headCommand.newSubCommand("group-alias " + groupAlias + " enable"));
            }

            final SortedSet<String> groupUrlList = raVpnConnectionProfile.getGroupUrl();
            if (groupUrlList != null && groupUrlList.size() > 0) {
                for (String groupUrl : groupUrlList) {
                    // Null or whitespace-only URLs are skipped, so an entry of "  " produces no
                    // line.
                    if (groupUrl != null && !groupUrl.trim().isEmpty()) {
                        cliCommands.add(headCommand.newSubCommand("group-url " + groupUrl + " enable"));
                    }
                }
            }
        }
    }

    /**
     * Nothing is emitted without secondary authentication settings. When they exist, the secondary
     * username-from-certificate line comes first, then the server group, the optional
     * use-primary-username variant, and the session username source. Unlike the primary sources,
     * the server name is taken from the profile's own reference with no context re-fetch.
     */
    private void generateSecondaryAuthCommands(RaVpnConnectionProfile raVpnConnectionProfile, List<CliCommand> cliCommands) {
        if (raVpnConnectionProfile != null && cliCommands != null) {
            final SecondaryAuthenticationSettings secondaryAuthenticationSettings =
                    raVpnConnectionProfile.getSecondaryAuthenticationSettings();
            if (secondaryAuthenticationSettings != null) {
                generateCommandsFromCertificateUserNameSettings(raVpnConnectionProfile,
                        cliCommands, Boolean.TRUE);

                final IdentitySourceBase authenticationSourceBase =
                        secondaryAuthenticationSettings.getAuthenticationIdentitySource();
                CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
                if (authenticationSourceBase != null) {
                    // A fallback local source appends LOCAL, so source "Rad" with fallback gives
                    // "secondary-authentication-server-group Rad LOCAL". If the source is itself
                    // local, the whole line becomes "... LOCAL" and the fallback is ignored.
                    String authCli = "secondary-authentication-server-group " + authenticationSourceBase.getName();
                    final LocalIdentitySource localIdentitySource =
                            secondaryAuthenticationSettings.getFallbackLocalIdentitySource();
                    if (localIdentitySource != null) {
                        authCli = authCli + " LOCAL";
                    }

                    if (authenticationSourceBase instanceof LocalIdentitySource) {
                        authCli = "secondary-authentication-server-group LOCAL";
                    }
                    cliCommands.add(headCommand.newSubCommand(authCli));

                    // This applies the same three-way choice as the line above with "
                    // use-primary-username" appended: a local source, a named source with LOCAL
                    // fallback, or a named source alone.
                    if (secondaryAuthenticationSettings.getUsePrimaryUsername()) {
                        String cli = "secondary-authentication-server-group " + authenticationSourceBase.getName() +
                                " use-primary-username";
                        if (authenticationSourceBase instanceof LocalIdentitySource) {
                            cli = "secondary-authentication-server-group LOCAL use-primary-username";
                        } else if (localIdentitySource != null ){
                            cli = "secondary-authentication-server-group " + authenticationSourceBase.getName() +
                                    " " +"LOCAL" +" use-primary-username";
                        }
                        cliCommands.add(headCommand.newSubCommand(cli));
                    }
                }

                final UsernameIdentitySource usernameIdentitySource =
                        secondaryAuthenticationSettings.getSessionUsernameIdentitySource();
                // The enum's xmlValue() is used as the CLI keyword directly.
                if (usernameIdentitySource != null) {
                    cliCommands.add(headCommand.newSubCommand("authenticated-session-username " +
                            usernameIdentitySource.xmlValue()));
                }
            }
        }
    }

    /**
     * The webvpn-attributes head line is added on its own first, then the authentication line,
     * whose keyword is the auth method's xmlValue(). The pre-fill options are considered only for
     * CLIENT_CERTIFICATE_AND_AAA. A SAML identity-provider line is added for any method when the
     * authentication source is a SAMLServer.
     */
    private void generateWebVpnAttributes(RaVpnConnectionProfile raVpnConnectionProfile, List<CliCommand> cliCommands) {
        if (cliCommands != null && raVpnConnectionProfile != null) {
            final ClientAuthMethod authMethod = raVpnConnectionProfile.getAuthMethod();
            final CliCommand headCommand = createWebVpnHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
            cliCommands.add(headCommand);
            cliCommands.add(headCommand.newSubCommand("authentication " + authMethod.xmlValue()));
            if (RaVpnConnectionProfile.ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA == authMethod) {
                final CertificateUserNameSettings certificateUserNameSettings =
                        raVpnConnectionProfile.getCertificateUsernameSettings();
                if (certificateUserNameSettings != null &&
                        certificateUserNameSettings.getPrefillUsernameFromCertificate()) {
                    // Without "hide" the line keeps its trailing space, "pre-fill-username client
                    // ". With it, the line becomes "pre-fill-username client hide".
                    String preFillCommand = "pre-fill-username client ";
                    if (certificateUserNameSettings.getDisablePrefilledUsernameEdit()) {
                        preFillCommand = preFillCommand + "hide";
                    }
                    cliCommands.add(headCommand.newSubCommand(preFillCommand));
                }
                final SecondaryAuthenticationSettings secondaryAuthenticationSettings =
                        raVpnConnectionProfile.getSecondaryAuthenticationSettings();
                if (secondaryAuthenticationSettings != null) {
                    final CertificateUserNameSettings secondaryCertificateUserNameSettings =
                            secondaryAuthenticationSettings.getCertificateUsernameSettings();
                    if (secondaryCertificateUserNameSettings != null &&
                            secondaryCertificateUserNameSettings.getPrefillUsernameFromCertificate()) {
                        // The password options are appended only when the edit is hidden. For
                        // example, hide plus PRIMARY_IDENTITYSOURCE_PASSWORD gives
                        // "secondary-pre-fill-username client hide use-primary-password".
                        // COMMON_PASSWORD adds " use-common-password " followed by the value, but
                        // only when that value is non-empty.
                        String preFillCommand = "secondary-pre-fill-username client ";
                        if (secondaryCertificateUserNameSettings.getDisablePrefilledUsernameEdit()) {
                            preFillCommand = preFillCommand + "hide";
                            if (secondaryAuthenticationSettings.getPasswordType() ==
                                    PasswordType.PRIMARY_IDENTITYSOURCE_PASSWORD) {
                                preFillCommand = preFillCommand + " use-primary-password";
                            } else if (secondaryAuthenticationSettings.getPasswordType() ==
                                    PasswordType.COMMON_PASSWORD) {
                                final String commonPassword = secondaryAuthenticationSettings.getCommonPassword();
                                if (!Strings.isNullOrEmpty(commonPassword)) {
                                    preFillCommand = preFillCommand + " use-common-password " + commonPassword;
                                }
                            }
                        }
                        cliCommands.add(headCommand.newSubCommand(preFillCommand));
                    }
                }
            }
            // The issuer URL is read from the profile's own SAMLServer reference, not re-fetched.
            // It matches the server whose lines generateSAMLServerCommands emitted at the start of
            // the full set.
            if (raVpnConnectionProfile.getAuthenticationIdentitySource() instanceof SAMLServer) {
                final SAMLServer samlServer = (SAMLServer) raVpnConnectionProfile.getAuthenticationIdentitySource();
                cliCommands.add(headCommand.newSubCommand(String.format("saml identity-provider %s",
                        samlServer.getSamlIssuerURL())));
            }
        }
    }

    /**
     * isForSecondary chooses the settings: the profile's own settings, or those nested in the
     * secondary authentication settings, with null when either level is absent. A line is produced
     * only for CLIENT_CERTIFICATE or CLIENT_CERTIFICATE_AND_AAA and a non-null
     * UsernameFromCertificate. The keyword gets the "secondary-" prefix for the secondary case.
     */
    private void generateCommandsFromCertificateUserNameSettings(RaVpnConnectionProfile raVpnConnectionProfile,
                                                                 List<CliCommand> cliLines, Boolean isForSecondary) {
        final ClientAuthMethod authMethod = raVpnConnectionProfile.getAuthMethod();
        final CertificateUserNameSettings certificateUserNameSettings = (!isForSecondary) ?
                raVpnConnectionProfile.getCertificateUsernameSettings() :
                raVpnConnectionProfile.getSecondaryAuthenticationSettings() != null &&
                        raVpnConnectionProfile.getSecondaryAuthenticationSettings().getCertificateUsernameSettings()
                                != null ?
                        raVpnConnectionProfile.getSecondaryAuthenticationSettings().getCertificateUsernameSettings() :
                        null;
        if (certificateUserNameSettings != null &&
                (authMethod == ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA
                        || authMethod == ClientAuthMethod.CLIENT_CERTIFICATE)) {
            final UsernameFromCertificate userNameFromCert = certificateUserNameSettings.getUsernameFromCertificate();
            if (userNameFromCert != null) {
                String userNameCommand = (isForSecondary) ?
                        "secondary-username-from-certificate " : "username-from-certificate ";
                // SPECIFIED_FIELD appends the primary field and then the secondary field,
                // separated by a space, using their xmlValue() strings. Either field may be
                // absent. ENTIRE_DN gives "... use-entire-name". Any other value leaves just the
                // keyword with its trailing space.
                if (userNameFromCert == UsernameFromCertificate.SPECIFIED_FIELD) {

                    final CertificateField usernamePrimaryField =
                            certificateUserNameSettings.getUsernamePrimaryField();
                    final CertificateField usernameSecondaryField =
                            certificateUserNameSettings.getUsernameSecondaryField();

                    if (usernamePrimaryField != null) {
                        userNameCommand = userNameCommand + usernamePrimaryField.xmlValue();
                    }
                    if (usernameSecondaryField != null) {
                        userNameCommand = userNameCommand + " " + usernameSecondaryField.xmlValue();
                    }
                } else if (userNameFromCert != null &&
                        userNameFromCert == UsernameFromCertificate.ENTIRE_DN) {
                    userNameCommand = ((isForSecondary) ?
                            "secondary-username-from-certificate " : "username-from-certificate ") +
                            "use-entire-name";
                }
                CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
                cliLines.add(headCommand.newSubCommand(userNameCommand));
            }
        }
    }

    /**
     * The source's type picks the branch. Realm, RADIUS group and the LDAP-type source are each
     * re-read by UUID and written by name, with " LOCAL" appended when a local fallback is set. A
     * local source writes "authentication-server-group LOCAL". A source of any other type adds no
     * line here.
     */
    private void generateAuthenticationIdentitySourceCommand(List<CliCommand> cliCommands, DeltaGenContext context,
                                                             RaVpnConnectionProfile raVpnConnectionProfile) {
        final IdentitySourceBase authenticationIdentitySourceBase = raVpnConnectionProfile.getAuthenticationIdentitySource();
        final CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);

        if (authenticationIdentitySourceBase != null) {
            if (authenticationIdentitySourceBase instanceof IdentityRealmBase) {

                logger.warn("Added authentication-server-group " + authenticationIdentitySourceBase);
                final IdentityRealmBase realm = context.fetchLatestEntity(
                        IdentityRealmBase.class, authenticationIdentitySourceBase.getUuid());

                String authServerGroup = "authentication-server-group " + realm.getName();

                // For example, realm "Corp" with a LocalIdentitySource fallback gives
                // "authentication-server-group Corp LOCAL". Without a fallback the line ends at
                // the name.
                authServerGroup = authServerGroup + addLocalAuthServerGroup(raVpnConnectionProfile);

                cliCommands.add(headCommand.newSubCommand(authServerGroup));

            } else if (authenticationIdentitySourceBase instanceof LocalIdentitySource) {
                cliCommands.add(headCommand.newSubCommand("authentication-server-group LOCAL"));

            } else if (authenticationIdentitySourceBase instanceof RadiusIdentitySourceGroup) {
                final RadiusIdentitySourceGroup radiusGroup =
                        context.fetchLatestEntity(RadiusIdentitySourceGroup.class,
                                authenticationIdentitySourceBase.getUuid());

                String authServerGroup = "authentication-server-group " + radiusGroup.getName();

                authServerGroup = authServerGroup + addLocalAuthServerGroup(raVpnConnectionProfile);

                cliCommands.add(headCommand.newSubCommand(authServerGroup));

            } else if (authenticationIdentitySourceBase instanceof DuoLDAPIdentitySource) {
                logger.warn("Added authentication-server-group " + authenticationIdentitySourceBase);
                final DuoLDAPIdentitySource duoAuth = context.fetchLatestEntity(
                        DuoLDAPIdentitySource.class, authenticationIdentitySourceBase.getUuid());

                String authServerGroup = "authentication-server-group " + duoAuth.getName();

                authServerGroup = authServerGroup + addLocalAuthServerGroup(raVpnConnectionProfile);

                cliCommands.add(headCommand.newSubCommand(authServerGroup));
            }
        }
    }

    /**
     * When the authentication source is a SAMLServer, that server's create lines are delegated to
     * SAMLServerCliGenerator and placed ahead of every tunnel-group line. Other source types add
     * nothing here.
     */
    private void generateSAMLServerCommands(List<CliCommand> cliCommands, DeltaGenContext context, RaVpnConnectionProfile raVpnConnectionProfile) {
        IdentitySourceBase authSource = raVpnConnectionProfile.getAuthenticationIdentitySource();

        if (authSource instanceof SAMLServer) {
            final SAMLServerCliGenerator generator = new SAMLServerCliGenerator();

            cliCommands.addAll(generator.generateCreateCliCommands((SAMLServer) authSource, context));
        }
    }

    /**
     * The built-in group is not given a type line. Every other profile, such as Corp, gets
     * "tunnel-group Corp type remote-access". Then comes the general-attributes head and its
     * default-group-policy line, which reads the policy's name directly and so requires a default
     * group policy to be set.
     */
    private void generateTunnelGroupCommand(List<CliCommand> cliLines,
                                            RaVpnConnectionProfile raVpnConnectionProfile) {

        if (!DEFAULT_WEB_VPN_GROUP.equals(raVpnConnectionProfile.getName())) {
            cliLines.add(CliCommand.newCommand(
                    raVpnConnectionProfile.getUuid(),
                    CommandType.VPN_TUNNEL_GROUP,
                    "tunnel-group " + raVpnConnectionProfile.getName() + " type remote-access"));
        }

        final CliCommand headCommand = createHeadCommandForRaVpnConnectionProfile(raVpnConnectionProfile);
        cliLines.add(headCommand);
        cliLines.add(headCommand.newSubCommand("default-group-policy " +
        raVpnConnectionProfile.getDefaultGroupPolicy().getName()));
    }

    /**
     * Each call returns a new CliCommand with the profile's UUID, type VPN_TUNNEL_GROUP and the
     * text "tunnel-group <name> general-attributes". Sub-commands created from it share that
     * context.
     */
    private CliCommand createHeadCommandForRaVpnConnectionProfile(RaVpnConnectionProfile raVpnConnectionProfile) {
        return CliCommand.newCommand(
                raVpnConnectionProfile.getUuid(),
                CommandType.VPN_TUNNEL_GROUP,
                "tunnel-group " + raVpnConnectionProfile.getName() + " general-attributes");
    }

    /**
     * This builds the webvpn-attributes counterpart of the general-attributes head, with the same
     * UUID and command type.
     */
    private CliCommand createWebVpnHeadCommandForRaVpnConnectionProfile(RaVpnConnectionProfile raVpnConnectionProfile) {
        return CliCommand.newCommand(
                raVpnConnectionProfile.getUuid(),
                CommandType.VPN_TUNNEL_GROUP,
                "tunnel-group " + raVpnConnectionProfile.getName() + " webvpn-attributes");
    }

    /**
     * Returns " LOCAL" with a leading space, ready to append, only when the profile's fallback is
     * set and is a LocalIdentitySource. Otherwise it returns the empty string, leaving the server
     * group line unchanged.
     */
    private String addLocalAuthServerGroup(RaVpnConnectionProfile raVpnConnectionProfile) {
        if (null != raVpnConnectionProfile.getFallbackLocalIdentitySource()) {
            if (raVpnConnectionProfile.getFallbackLocalIdentitySource() instanceof LocalIdentitySource) {
                return " LOCAL";
            }
        }
        return "";
    }

    /**
     * Exposes the inherited first-level dependency check under a public name. Calling through
     * super keeps the base-class behaviour even if this class overrides isFirstLevelDependency.
     */
    public boolean isFirstLevelDependencyRaVPNCliGenerator(IncomingEntityMetadata metadata) {
        return super.isFirstLevelDependency(metadata);
    }
}
