/*
 * A configuration entity that bundles a named set of DAP authorization records with a description
 * and two free-form configuration strings, gated by its license annotation. The three strings
 * share one rule: they may be null, but a present value must contain no semicolon, no line break
 * and no HTML. Validation cascades into each DapAuthorizationAttributes element. Because the
 * elements sit in a HashSet, their equals and hashCode decide which entries count as duplicates.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@RequiresLicense(hasRAVPNFeature = true, needsCryptoCompliance = true)
public class DAPXml extends ConfigEntity {

    /**
     * The pattern matches only when no character is a semicolon, and because the dot does not
     * match a line terminator, a value containing a newline fails too; for example "a;b" is
     * rejected while "a b" passes.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dapXmlConfig;
    @NotNull
    @Valid
    private Set<DapAuthorizationAttributes> authorizationAttributes = new HashSet<>();
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostScanXmlConfig;

    /**
     * Overridden only to attach stricter constraints. The name is required, must start with a
     * letter, digit or underscore, and may then also use dot, plus and hyphen, so "dap.1" passes
     * and ".dap" fails.
     */
    @Override
    @NotNull
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return super.getName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public  String getDapXmlConfig() {
        return dapXmlConfig;
    }

    public void setDapXmlConfig(String dapXmlConfig) {
        this.dapXmlConfig = dapXmlConfig;
    }

    public Set<DapAuthorizationAttributes> getAuthorizationAttributes() {
        return authorizationAttributes;
    }

    public void setAuthorizationAttributes(Set<DapAuthorizationAttributes> authorizationAttributes) {
        this.authorizationAttributes = authorizationAttributes;
    }

    public String getHostScanXmlConfig() {
        return this.hostScanXmlConfig;
    }

    public void setHostScanXmlConfig(String hostScanXmlConfig) {
        this.hostScanXmlConfig = hostScanXmlConfig;
    }
}
