/*
 * Decides whether a remote-access connection profile can be updated by adding and removing only
 * its group-alias and group-url lines, and if so builds those lines. generateDeltaCliLines first
 * compares the cleaned, sorted alias and URL sets of the committed and deployed profiles.
 * collectCriticalFieldsChanged then checks every other compared field. Only when all of those
 * match does diffLines emit 'no' lines for removed values and plain lines for added ones, under
 * one tunnel-group webvpn-attributes command. The two profiles and the context are fixed at
 * construction, so one instance serves one comparison.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.hasSetOfRefsChangedInField;
import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.hasSingleRefChangedInField;
import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.sameStrings;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CertificateUserNameSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.SecondaryAuthenticationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate true diff commands for a remote-access connection profile. Note this is the reduced set
 * only: its group aliases and group URLs.
 */
public class RaVpnProfileDeltaCliDiffer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnProfileDeltaCliDiffer.class);

    /** A group alias is cut to this many characters. */
    private static final int GROUP_ALIAS_MAX_LENGTH = 31;

    /**
     * The profile as it should become; its uuid and name go into the head command.
     */
    private final RaVpnConnectionProfile committedProfile;
    /**
     * The profile as last deployed, the base that removal lines are computed against.
     */
    private final RaVpnConnectionProfile deployedProfile;
    /**
     * Handed on to the reference comparisons; this class does not read it itself.
     */
    private final DeltaGenContext context;

    public RaVpnProfileDeltaCliDiffer(RaVpnConnectionProfile committedProfile,
                                      RaVpnConnectionProfile deployedProfile,
                                      DeltaGenContext context) {
        this.committedProfile = committedProfile;
        this.deployedProfile = deployedProfile;
        this.context = context;
    }

    /**
     * @return the group aliases of the profile as written: blank ones dropped, long ones cut
     */
    public static Set<String> resolvedGroupAliases(RaVpnConnectionProfile profile) {
        // A TreeSet gives sorted, duplicate-free aliases, so the command order is stable. Cutting
        // can merge entries: two 40-character aliases that share their first 31 characters become
        // one.
        Set<String> aliases = new TreeSet<>();
        for (String alias : resolvedStrings(profile.getGroupAlias())) {
            // Example: a 35-character alias keeps characters 0 to 30, and an alias of 31
            // characters or fewer is kept whole.
            aliases.add(alias.length() > GROUP_ALIAS_MAX_LENGTH ? alias.substring(0, GROUP_ALIAS_MAX_LENGTH) : alias);
        }
        return aliases;
    }

    /**
     * Appends the true-diff commands to {@code cliCommands}: negations first, then additions. They
     * can be made only when the group aliases or URLs changed and nothing else did; an update
     * without such a change comes from a referenced object, and the profile is written again.
     *
     * @return true if the commands were generated, else false
     */
    public boolean generateDeltaCliLines(List<CliCommand> cliCommands) {
        // Both sides are cleaned the same way before comparing, so blank entries and alias
        // differences past the 31st character never count as changes.
        Set<String> committedAliases = resolvedGroupAliases(committedProfile);
        Set<String> deployedAliases = resolvedGroupAliases(deployedProfile);
        Set<String> committedUrls = resolvedStrings(committedProfile.getGroupUrl());
        Set<String> deployedUrls = resolvedStrings(deployedProfile.getGroupUrl());
        // Neither aliases nor URLs differ, so there is no true diff to make; false here says
        // nothing about whether other fields changed.
        if (committedAliases.equals(deployedAliases) && committedUrls.equals(deployedUrls)) {
            return false;
        }
        // Any other changed field means a diff of aliases and URLs alone would leave the profile
        // out of date, so this path gives up and logs which fields blocked it.
        List<String> criticalFieldsChanged = collectCriticalFieldsChanged();
        if (!criticalFieldsChanged.isEmpty()) {
            LOGGER.info("Cannot generate true diff CLI for {}, changed: [{}]", committedProfile.getName(),
                    String.join(", ", criticalFieldsChanged));
            return false;
        }

        // The name is known to be unchanged at this point, so the committed name also addresses
        // the deployed tunnel group.
        CliCommand headCommand = CliCommand.newCommand(committedProfile.getUuid(), CommandType.VPN_TUNNEL_GROUP,
                "tunnel-group " + committedProfile.getName() + " webvpn-attributes");
        // Negations and additions are gathered separately and appended in that order, so every
        // removal for aliases and URLs comes before any addition.
        List<CliCommand> negateLines = new ArrayList<>();
        List<CliCommand> updateLines = new ArrayList<>();
        // Example: deployed aliases {a, b} and committed {b, c} give 'no group-alias a enable' and
        // 'group-alias c enable', while b produces no line.
        diffLines(headCommand, "group-alias %s enable", deployedAliases, committedAliases, negateLines, updateLines);
        diffLines(headCommand, "group-url %s enable", deployedUrls, committedUrls, negateLines, updateLines);
        // Because the sets differ, at least one sub-command follows the head. The head is added to
        // the output only now that generation is certain.
        cliCommands.add(headCommand);
        cliCommands.addAll(negateLines);
        cliCommands.addAll(updateLines);
        return true;
    }

    /**
     * @return the names of the fields, other than the group aliases and URLs, that changed
     */
    protected List<String> collectCriticalFieldsChanged() {
        // Field names are added in the order they are checked; the list is only used to decide and
        // to log.
        List<String> changed = new ArrayList<>();
        RaVpnConnectionProfile c = committedProfile;
        RaVpnConnectionProfile d = deployedProfile;
        // A name change blocks the diff, which is what lets the head command use the committed
        // name.
        addIf(changed, !sameStrings(c.getName(), d.getName()), "name");
        addIf(changed, c.getAuthMethod() != d.getAuthMethod(), "authMethod");
        addIf(changed, c.getStripGroupFromUsername() != d.getStripGroupFromUsername(), "stripGroupFromUsername");
        addIf(changed, c.getStripRealmFromUsername() != d.getStripRealmFromUsername(), "stripRealmFromUsername");
        // Single references and sets of references are compared through the
        // ConfigEntityFieldDiffUtils helpers, with the field name and context passed along.
        addIf(changed, hasSingleRefChangedInField(c, c.getDefaultGroupPolicy(), d, d.getDefaultGroupPolicy(),
                "defaultGroupPolicy", context, null), "defaultGroupPolicy");
        addIf(changed, hasSingleRefChangedInField(c, c.getAuthenticationIdentitySource(), d,
                d.getAuthenticationIdentitySource(), "authenticationIdentitySource", context, null),
                "authenticationIdentitySource");
        addIf(changed, hasSingleRefChangedInField(c, c.getAuthorizationIdentitySource(), d,
                d.getAuthorizationIdentitySource(), "authorizationIdentitySource", context, null),
                "authorizationIdentitySource");
        addIf(changed, hasSingleRefChangedInField(c, c.getAccountingIdentitySource(), d,
                d.getAccountingIdentitySource(), "accountingIdentitySource", context, null), "accountingIdentitySource");
        addIf(changed, hasSingleRefChangedInField(c, c.getFallbackLocalIdentitySource(), d,
                d.getFallbackLocalIdentitySource(), "fallbackLocalIdentitySource", context, null),
                "fallbackLocalIdentitySource");
        addIf(changed, hasSetOfRefsChangedInField(c, c.getIpv4LocalAddressPool(), d, d.getIpv4LocalAddressPool(),
                "ipv4LocalAddressPool", context, null), "ipv4LocalAddressPool");
        addIf(changed, hasSetOfRefsChangedInField(c, c.getIpv6LocalAddressPool(), d, d.getIpv6LocalAddressPool(),
                "ipv6LocalAddressPool", context, null), "ipv6LocalAddressPool");
        addIf(changed, hasSetOfRefsChangedInField(c, c.getDhcpServersForAddressAssignment(), d,
                d.getDhcpServersForAddressAssignment(), "dhcpServersForAddressAssignment", context, null),
                "dhcpServersForAddressAssignment");
        // Nested settings are compared field by field by the helpers below rather than by equals.
        addIf(changed, !sameCertificateUserNameSettings(c.getCertificateUsernameSettings(),
                d.getCertificateUsernameSettings()), "certificateUsernameSettings");
        addIf(changed, !sameSecondaryAuthenticationSettings(c.getSecondaryAuthenticationSettings(),
                d.getSecondaryAuthenticationSettings()), "secondaryAuthenticationSettings");
        return changed;
    }

    /**
     * Two absent settings count as the same and one absent counts as a change. Otherwise every
     * listed field must match, including the nested certificate settings.
     */
    private boolean sameSecondaryAuthenticationSettings(SecondaryAuthenticationSettings c,
                                                        SecondaryAuthenticationSettings d) {
        if (c == null || d == null) {
            return c == d;
        }
        // The reference checks are given the outer profiles as owners and 'secondary' field names,
        // which keeps them apart from the primary identity source checks.
        return !hasSingleRefChangedInField(committedProfile, c.getAuthenticationIdentitySource(), deployedProfile,
                d.getAuthenticationIdentitySource(), "secondaryAuthenticationIdentitySource", context, null)
                && !hasSingleRefChangedInField(committedProfile, c.getFallbackLocalIdentitySource(), deployedProfile,
                d.getFallbackLocalIdentitySource(), "secondaryFallbackLocalIdentitySource", context, null)
                && c.getUsePrimaryUsername() == d.getUsePrimaryUsername()
                && c.getSessionUsernameIdentitySource() == d.getSessionUsernameIdentitySource()
                && c.getPasswordType() == d.getPasswordType()
                && sameStrings(c.getCommonPassword(), d.getCommonPassword())
                && sameCertificateUserNameSettings(c.getCertificateUsernameSettings(), d.getCertificateUsernameSettings());
    }

    /**
     * Same null rule as above: two nulls match and a single null differs. The prefill and edit
     * flags go through Objects.equals, which also treats two nulls as equal.
     */
    private static boolean sameCertificateUserNameSettings(CertificateUserNameSettings c, CertificateUserNameSettings d) {
        if (c == null || d == null) {
            return c == d;
        }
        return c.getUsernameFromCertificate() == d.getUsernameFromCertificate()
                && c.getUsernamePrimaryField() == d.getUsernamePrimaryField()
                && c.getUsernameSecondaryField() == d.getUsernameSecondaryField()
                && Objects.equals(c.getPrefillUsernameFromCertificate(), d.getPrefillUsernameFromCertificate())
                && Objects.equals(c.getDisablePrefilledUsernameEdit(), d.getDisablePrefilledUsernameEdit());
    }

    /**
     * Writes one command per value present on only one side, each as a sub-command of headCommand;
     * values present on both sides produce nothing. Iteration follows the sets' sorted order.
     */
    private static void diffLines(CliCommand headCommand, String format, Set<String> deployed, Set<String> committed,
                                  List<CliCommand> negateLines, List<CliCommand> updateLines) {
        for (String value : deployed) {
            if (!committed.contains(value)) {
                // A deployed value missing from the committed set is removed with the same line
                // prefixed by 'no'.
                negateLines.add(headCommand.newSubCommand("no " + String.format(format, value)));
            }
        }
        for (String value : committed) {
            if (!deployed.contains(value)) {
                // A committed value not yet deployed is added.
                updateLines.add(headCommand.newSubCommand(String.format(format, value)));
            }
        }
    }

    /**
     * Turns a possibly null collection into a sorted set of its non-blank values. Example: ["b",
     * null, "  ", "a", "a"] gives {a, b}. Values are kept untrimmed, so " a" and "a" stay
     * distinct.
     */
    private static Set<String> resolvedStrings(Collection<String> values) {
        Set<String> resolved = new TreeSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    resolved.add(value);
                }
            }
        }
        return resolved;
    }

    /**
     * Records fieldName only when condition is true, which keeps each check above to a single
     * call.
     */
    private static void addIf(List<String> changed, boolean condition, String fieldName) {
        if (condition) {
            changed.add(fieldName);
        }
    }
}
