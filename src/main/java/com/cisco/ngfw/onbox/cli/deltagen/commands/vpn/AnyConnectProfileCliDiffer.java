/*
 * Compares a deploying AnyConnect profile with the deployed one and writes only the CLI needed to
 * move from one to the other. shouldDiffForTrueDeltaCli decides whether that is possible: it
 * returns false when the name, outside interface, authentication source, fallback local source,
 * server certificate, either address pool or the CA certificate set differ. diffDeltaCli runs none
 * of those checks itself. It first runs the group-policy differ, then appends tunnel-group general
 * and webvpn attribute blocks for changed settings, and finally removes and regenerates exempt
 * NAT. All output is appended to the CLI line list held by the shared DeltaCliRuntime.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnyConnectProfileCliDiffer {

    /**
     * Records which referenced setting ruled out a delta; the CA certificate mismatch returns are
     * the only refusals that log nothing.
     */
    private static Logger logger = LoggerFactory.getLogger(AnyConnectProfileCliDiffer.class);

    /**
     * Used here only for the exempt NAT negate and regenerate steps at the end of diffDeltaCli.
     */
    private AnyConnectProfileCliGen anyConnectProfileCliGen = new AnyConnectProfileCliGen();

    /**
     * Produces the group-policy part of the delta; diffDeltaCli calls it before any tunnel-group
     * lines are written.
     */
    private AnyConnectGroupPolicyCliDiffer anyConnectGroupPolicyCliDiffer = new AnyConnectGroupPolicyCliDiffer();

    /**
     * Checks run in a fixed order and the first mismatch logs and returns false, so a profile that
     * both renames and swaps its pool reports only the name change. Reference checks go through
     * entityRefsAreSame, so an unchanged UUID still fails when the referenced object is not in
     * DEPLOYED state.
     */
    public boolean shouldDiffForTrueDeltaCli(AnyConnectProfileEntities deployingProfile,
                                             AnyConnectProfileEntities deployedProfile,
                                             DeltaCliRuntime deltaCliRuntime) {
        if (!GenericDeployingObjectCli.equalStrings(deployingProfile.getProfile().getName(), deployedProfile.getProfile().getName(), false)) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile name change");
            return false;
        }
        if (!entityRefsAreSame(deployingProfile.getOutsideInterface(), deployedProfile.getOutsideInterface())) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile outside-interface change");
            return false;
        }
        if (!authenticationIdentitySourcesAreSame(deployingProfile.getAuthenticationIdentitySource(),
                deployedProfile.getAuthenticationIdentitySource(), deltaCliRuntime)) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile authentication-server change");
            return false;
        }
        if (!entityRefsAreSame(deployingProfile.getFallbackLocalIdentitySource(), deployedProfile.getFallbackLocalIdentitySource())) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile fallbackLocalIdentitySource change");
            return false;
        }
        if (!entityRefsAreSame(deployingProfile.getServerCertificate(), deployedProfile.getServerCertificate())) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile server-certificate change");
            return false;
        }
        if (!entityRefsAreSame(deployingProfile.getIpv4LocalAddressPool(), deployedProfile.getIpv4LocalAddressPool())) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile ipv4-pool change");
            return false;
        }
        if (!entityRefsAreSame(deployingProfile.getIpv6LocalAddressPool(), deployedProfile.getIpv6LocalAddressPool())) {
            logger.info("Cannot generate true AnyConnectProfile delta CLI with profile ipv6-pool change");
            return false;
        }
        // Null and empty CA lists count as the same: if both are null or empty, none of the
        // branches below returns false and the method returns true.
        List<ExternalCACertificate> deployingCACerts = deployingProfile.getCaCertificates();
        List<ExternalCACertificate> deployedCACerts = deployedProfile.getCaCertificates();

        // Exactly one side has certificates: for example, deploying null and deployed [A] gives
        // false.
        if ((deployingCACerts == null || deployingCACerts.isEmpty()) && deployedCACerts != null
                && deployedCACerts.size() > 0) {
            return false;
        } else if ((deployedCACerts == null || deployedCACerts.isEmpty()) && deployingCACerts != null
                && deployingCACerts.size() > 0) {
            return false;
        } else if (deployingCACerts != null && deployedCACerts != null) {
            // Only UUIDs are compared, so a certificate whose own content changed but kept its
            // UUID still passes this check.
            List<String> deployingCACertUuids = new ArrayList<String>();
            List<String> deployedCACertUuids = new ArrayList<String>();
            for (ExternalCACertificate caCert : deployingCACerts) {
                deployingCACertUuids.add(caCert.getUuid());
            }
            for (ExternalCACertificate caCert : deployedCACerts) {
                deployedCACertUuids.add(caCert.getUuid());
            }
            // Order is ignored: deploying [A, B] against deployed [B, A] has equal sizes and full
            // containment, so the method reaches true.
            if (deployedCACertUuids.size() != deployingCACertUuids.size()
                    || !deployedCACertUuids.containsAll(deployingCACertUuids)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one rule on top of the plain reference check. A RADIUS identity source group that the
     * current deployment marks as affected forces a full rewrite even when its UUID and state
     * match.
     */
    private boolean authenticationIdentitySourcesAreSame(IdentitySourceBase deployingEntity,
                                                         IdentitySourceBase deployedEntity,
                                                         DeltaCliRuntime deltaCliRuntime) {
        if (!entityRefsAreSame(deployingEntity, deployedEntity)) {
            return false;
        }

        // The entry lookup is dereferenced without a null check, so the processor must hold an
        // entry for the group's UUID. For non-RADIUS sources the short-circuit skips the lookup
        // entirely.
        boolean isAffectedRadiusIdentitySourceGroup =
                (deployingEntity != null && deployingEntity instanceof RadiusIdentitySourceGroup) &&
                        deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntryByUuid(deployingEntity.getUuid())
                                .isAffected();
        if (isAffectedRadiusIdentitySourceGroup) {
            return false;
        }
        return true;
    }

    /**
     * The general-attributes block is always appended before the webvpn-attributes block. Both
     * generators return non-null lists that are empty when nothing changed, so an unchanged
     * profile adds no lines.
     */
    private void diffDeltaCliForAAAAttributes(AnyConnectProfile deployingProfile,
                                              AnyConnectProfile deployedProfile,
                                              DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> clilines = generateDiffForGeneralAttributes(deployingProfile, deployedProfile);
        List<CliLine> webCliLines = generateDiffForWebAttributes(deployingProfile, deployedProfile);
        if (clilines != null) {
            deltaCliRuntime.getCliLines().addAll(clilines);
        }
        if (webCliLines != null) {
            deltaCliRuntime.getCliLines().addAll(webCliLines);
        }
    }

    /**
     * Body lines are built at indent 1 in a fixed order: username-from-certificate, then
     * strip-group, then strip-realm. Only if at least one exists is the block wrapped. For
     * example, turning on only strip-realm yields "tunnel-group NAME general-attributes",
     * "strip-realm", "exit".
     */
    private List<CliLine> generateDiffForGeneralAttributes(AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile) {
        List<CliLine> clilines = new ArrayList<>();
        boolean deployingStripGroup = deployingProfile.getStripGroupFromUsername();
        boolean deployedStripGroup = deployedProfile.getStripGroupFromUsername();
        boolean deployingStripRealm = deployingProfile.getStripRealmFromUsername();
        boolean deployedStripRealm = deployedProfile.getStripRealmFromUsername();
        String userNameCommand = generateDiffForUsernameFromCertificateField(deployingProfile, deployedProfile);
        if (userNameCommand != null) {
            clilines.add(new CliLine(1, userNameCommand));
        }
        CliLine stripGroupDiffLine = generateDiffForStripGroup(deployingStripGroup, deployedStripGroup);
        if (stripGroupDiffLine != null) {
            clilines.add(stripGroupDiffLine);
        }
        CliLine stripRealmDiffLine = generateDiffForStripRealm(deployingStripRealm, deployedStripRealm);
        if (stripRealmDiffLine != null) {
            clilines.add(stripRealmDiffLine);
        }
        // The header is inserted at index 0 after the exit is appended, so it precedes the body.
        // The deploying name is safe to use because shouldDiffForTrueDeltaCli requires the names
        // to match.
        if(clilines.size()>0) {
            clilines.add(new CliLine(1, "exit"));
            clilines.add(0, new CliLine(0, "tunnel-group " + deployingProfile.getName() + " general-attributes", CliLine.CommandType.VPN_TUNNEL_GROUP));
        }
        return clilines;
    }

    /**
     * Built the same way as the general block: body lines at indent 1, then an exit line and a
     * level-0 webvpn-attributes header only when the body is not empty.
     */
    private List<CliLine> generateDiffForWebAttributes(AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile) {
        List<CliLine> webCliLines = new ArrayList<CliLine>();
        // Both profiles must have a non-null auth method. The values are compared
        // case-insensitively by their XML form, and that form is what the authentication command
        // carries.
        String deployingProfileAuthMethod = deployingProfile.getAuthMethod().xmlValue();
        String deployedProfileAuthMethod = deployedProfile.getAuthMethod().xmlValue();
        if (!deployingProfileAuthMethod.equalsIgnoreCase(deployedProfileAuthMethod)) {
            webCliLines.add(new CliLine(1, "authentication " + deployingProfileAuthMethod));
        }
        String prefillUserNameCommand = generateDiffForPrefillUsername(deployingProfile, deployedProfile);
        if (prefillUserNameCommand != null) {
            webCliLines.add(new CliLine(1, prefillUserNameCommand));
        }
        if(webCliLines.size()>0) {
            webCliLines.add(new CliLine(1, "exit"));
            webCliLines.add(0, new CliLine(0, "tunnel-group " + deployingProfile.getName() + " webvpn-attributes", CliLine.CommandType.VPN_TUNNEL_GROUP));
        }
        return webCliLines;
    }

    /**
     * Returns null when the flag is unchanged, so no line is written. Otherwise it writes the
     * positive form for true and the "no" form for false. generateDiffForStripRealm below follows
     * the same rule.
     */
    private CliLine generateDiffForStripGroup(boolean deployingStripGroup, boolean deployedStripGroup) {
        CliLine cliline = null;
        if (deployingStripGroup != deployedStripGroup) {
            if (deployingStripGroup) {
                cliline = new CliLine(1, "strip-group");
            } else {
                cliline = new CliLine(1, "no strip-group");
            }
        }
        return cliline;
    }

    private CliLine generateDiffForStripRealm(boolean deployingStripRealm, boolean deployedStripRealm) {
        CliLine cliline = null;
        if (deployingStripRealm != deployedStripRealm) {
            if (deployingStripRealm) {
                cliline = new CliLine(1, "strip-realm");
            } else {
                cliline = new CliLine(1, "no strip-realm");
            }
        }
        return cliline;
    }

    /**
     * Returns null when no command is needed. When both modes are equal, only SPECIFIED_FIELD can
     * produce a command, and only when a field changed and the deploying primary field is set.
     * When the modes differ, the deploying mode is written in full: the field form,
     * use-entire-name, or the "no" form when the mode was cleared. Any other deploying mode
     * returns null. For example, deployed ENTIRE_DN with deploying null gives "no
     * username-from-certificate ".
     */
    private String generateDiffForUsernameFromCertificateField(AnyConnectProfile deployingProfile,
                                                               AnyConnectProfile deployedProfile) {
        String userNameCommand = null;
        AnyConnectProfile.UsernameFromCertificate deployingUserNameFromCertificate = deployingProfile.getUsernameFromCertificate();
        AnyConnectProfile.UsernameFromCertificate deployedUserNameFromCertificate = deployedProfile.getUsernameFromCertificate();
        // Enum constants are compared by identity, which is exact for enums.
        if (deployingUserNameFromCertificate == deployedUserNameFromCertificate) {
            if (deployingUserNameFromCertificate == AnyConnectProfile.UsernameFromCertificate.SPECIFIED_FIELD) {
                AnyConnectProfile.CertificateField deployedUsernamePrimaryField = deployedProfile.getUsernamePrimaryField();
                AnyConnectProfile.CertificateField deployedUsernameSecondaryField = deployedProfile.getUsernameSecondaryField();
                AnyConnectProfile.CertificateField deployingUsernamePrimaryField = deployingProfile.getUsernamePrimaryField();
                AnyConnectProfile.CertificateField deployingUsernameSecondaryField = deployingProfile.getUsernameSecondaryField();
                boolean isAdded = Boolean.FALSE;
                // Fields are compared by identity, so switching only the secondary field also
                // reissues the command with both fields.
                if (deployingUsernamePrimaryField != deployedUsernamePrimaryField
                        || deployingUsernameSecondaryField != deployedUsernameSecondaryField) {
                    if (deployingUsernamePrimaryField != null) {
                        userNameCommand = "username-from-certificate " + deployingUsernamePrimaryField.xmlValue();
                        if (deployingUsernameSecondaryField != null) {
                            userNameCommand += " " + deployingUsernameSecondaryField.xmlValue();
                        }
                    }
                }
            }
        } else if (deployingUserNameFromCertificate == AnyConnectProfile.UsernameFromCertificate.SPECIFIED_FIELD) {
            // In this branch the primary field is dereferenced without a check, so a
            // SPECIFIED_FIELD profile that newly takes this mode must have a primary field. With
            // no secondary field the command keeps a trailing space.
            String primaryUserName = deployingProfile.getUsernamePrimaryField().xmlValue();
            String secondaryUserName = deployingProfile.getUsernameSecondaryField() != null
                    ? deployingProfile.getUsernameSecondaryField().xmlValue() : null;
            userNameCommand = "username-from-certificate " + primaryUserName + " "
                    + ((secondaryUserName != null && !secondaryUserName.equalsIgnoreCase("")) ? secondaryUserName : "");
        } else if (deployingUserNameFromCertificate == AnyConnectProfile.UsernameFromCertificate.ENTIRE_DN) {
            userNameCommand = "username-from-certificate use-entire-name";
        } else if (deployingUserNameFromCertificate == null) {
            userNameCommand = "no username-from-certificate ";
        }
        return userNameCommand;
    }

    /**
     * Returns null when no pre-fill line is needed. For example, if the deployed method differs
     * and the deploying one is AAA_AND_CLIENT_CERTIFICATE with pre-fill on and hide off, the
     * result is "pre-fill-username client ". If the deploying method drops
     * AAA_AND_CLIENT_CERTIFICATE while the deployed one used it, the result is the "no" form. If
     * neither side uses that method, the result is null.
     */
    private String generateDiffForPrefillUsername(AnyConnectProfile deployingProfile,
                                                  AnyConnectProfile deployedProfile) {
        boolean deployingPrefillUserName = deployingProfile.getPrefillUsernameFromCertificate();
        boolean deployedPrefillUserName = deployedProfile.getPrefillUsernameFromCertificate();
        boolean deployingProfileHideUserName = deployingProfile.getDisablePrefilledUsernameEdit();
        boolean deployedProfileHideUserName = deployedProfile.getDisablePrefilledUsernameEdit();
        String prefillUserNameCommand = null;
        // Pre-fill only applies to AAA_AND_CLIENT_CERTIFICATE. When both sides have pre-fill on,
        // only a change to the hide flag re-issues the command. When the pre-fill flag itself
        // flipped, or the deployed method was another one, the deploying state is written in full.
        if (deployingProfile.getAuthMethod() == AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE) {
            // The method test on the deployed side keeps a method change from falling into the
            // minimal-change branch. Without it, two false pre-fill flags would write nothing even
            // though the method just switched.
            if (deployingPrefillUserName == deployedPrefillUserName
                    && deployedProfile.getAuthMethod() == AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE) {
                if (deployingPrefillUserName) {
                    if (deployingProfileHideUserName != deployedProfileHideUserName) {
                        if (deployingProfileHideUserName) {
                            prefillUserNameCommand = "pre-fill-username client hide";
                        } else {
                            prefillUserNameCommand = "pre-fill-username client ";
                        }
                    }
                }
            } else {
                if (deployingPrefillUserName) {
                    if (deployingProfileHideUserName) {
                        prefillUserNameCommand = "pre-fill-username client hide";
                    } else {
                        prefillUserNameCommand = "pre-fill-username client ";
                    }
                } else {
                    prefillUserNameCommand = "no pre-fill-username client ";
                }
            }
        } else if (deployingProfile.getAuthMethod() != AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE) {
            {
                // The method leaving AAA_AND_CLIENT_CERTIFICATE triggers the "no" form whatever
                // the deployed pre-fill flag was.
                if (deployedProfile.getAuthMethod() == AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE) {
                    prefillUserNameCommand = "no pre-fill-username client ";
                }
            }
        }
        return prefillUserNameCommand;
    }

    /**
     * Two nulls count as the same reference, and a single null does not. Otherwise the UUIDs are
     * compared case-insensitively. Even with a match, the result is true only when the deploying
     * entity is in DEPLOYED state, so a referenced object that is itself pending in this
     * deployment forces a full rewrite.
     */
    private <T extends ConfigEntity> boolean entityRefsAreSame(T deployingEntity, T deployedEntity) {
        if (deployingEntity == null && deployedEntity == null) {
            return true;
        }
        if (deployingEntity == null && deployedEntity != null) {
            return false;
        }
        if (deployingEntity != null && deployedEntity == null) {
            return false;
        }
        String deployingUuid = deployingEntity.getUuid();
        String deployedUuid = deployedEntity.getUuid();
        // The deploying UUID must be non-null here, or the call throws.
        if (!deployingUuid.equalsIgnoreCase(deployedUuid)) {
            return false;
        }
        return deployingEntity.getObjectState() == ObjectState.DEPLOYED;
    }

    /**
     * Assumes shouldDiffForTrueDeltaCli has already returned true. The order fixes the output
     * sequence: group-policy lines, then tunnel-group attributes, then exempt NAT.
     */
    protected void diffDeltaCli(AnyConnectProfileEntities deployingProfile,
                                AnyConnectProfileEntities deployedProfile,
                                DeltaCliRuntime deltaCliRuntime) {
        anyConnectGroupPolicyCliDiffer.diffDeltaCli(deployingProfile, deployedProfile, deltaCliRuntime);
        diffDeltaCliForAAAAttributes(deployingProfile.getProfile(), deployedProfile.getProfile(), deltaCliRuntime);
        // The deployed profile's exempt NAT is negated before the deploying profile's rules are
        // generated, so the old rules are removed ahead of their replacements in the line list.
        anyConnectProfileCliGen.negateFullCliExemptNat(deployedProfile.getProfile(), deltaCliRuntime);
        anyConnectProfileCliGen.generateFullCliExemptNat(deployingProfile.getProfile(), deltaCliRuntime, true);
    }

}
