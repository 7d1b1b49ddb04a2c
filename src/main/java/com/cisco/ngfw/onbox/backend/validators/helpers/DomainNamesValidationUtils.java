/*
 * Static checks for domain-name security intelligence objects. They test whether an edited global
 * DNS rule differs from the stored one, whether a group is one of the two global groups, and
 * whether a string parses as a URL.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.models.securityintelligence.DNSRule;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameGroup;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DomainNamesValidationUtils {

    /**
     * Returns true when any check fails. A different name or action, any source networks or zones
     * on the edited rule, or an empty or different DNS object list all count as a change. Both
     * rules, and their names and actions, must be non-null.
     */
    public static boolean isGlobalRuleChanged(DNSRule editedGlobalRule, DNSRule currentGlobalRule) {
        boolean globalRuleIsNotChanged = (editedGlobalRule.isSystemDefined() == currentGlobalRule.isSystemDefined() // both should be system defined rules or not
                && editedGlobalRule.getName().equals(currentGlobalRule.getName())
                && editedGlobalRule.getRuleAction().equals(currentGlobalRule.getRuleAction())
                // only domainNames should be provided for global DNS rules
                && CollectionUtils.isEmpty(editedGlobalRule.getSourceNetworks())
                && CollectionUtils.isEmpty(editedGlobalRule.getSourceZones())
                && CollectionUtils.isNotEmpty(editedGlobalRule.getDnsObjects())
                && editedGlobalRule.getDnsObjects().equals(currentGlobalRule.getDnsObjects())
        );
        return !globalRuleIsNotChanged;
    }

    /**
     * Both the UUID and the name must match the same pair. These are the pairs the bootstrap
     * assigns to the global groups, so a global group whose name differs returns false.
     */
    public static boolean isNameCorrespondsToGlobalGroup(DomainNameGroup domainNameGroup) {
        String groupUuid = domainNameGroup.getUuid();
        String groupName = domainNameGroup.getName();
        return (("663da2e4-32f4-44d2-ad1f-8d6182720d32".equals(groupUuid)
                        && "Global-Do-Not-Block-Group".equals(groupName))
                || ("ded9848d-3580-4ca1-9d3c-04113549f129".equals(groupUuid)
                        && "Global-Blacklist-Group".equals(groupName)));
    }

    public static boolean isValidDomainName(String domainName) {
        if (StringUtils.isEmpty(domainName)) {
            return false;
        }
        URL url;
        try {
            url = new URL(domainName);
        } catch (MalformedURLException e) {
            return false;
        }
        try {
            url.toURI();
        } catch (URISyntaxException e) {
            return false;
        }
        return true;
    }
}
