/*
 * Converts an identity policy and its rules into the deployment record. The constructor copies the
 * policy-level settings, then creates three built-in rule categories (admin, standard and root) in
 * that order. Each input rule is converted by the nested IdentityPolicyRuleEOData and appended to
 * standard in list order, while admin and root stay empty. The nested class maps the action and
 * auth type enums to strings through its two static switches. It builds the network, port, zone
 * and realm entries with EntryUtilities.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.AuthType;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class IdentityPolicyEOData extends BaseObjectEOData
    implements SqliteObjectData {

    /**
     * These initializers are defaults. The constructor sets description and max_login_attempts
     * again to the same values and replaces redirect_port with the policy's active auth port.
     */
    public String description = "";
    public String active_auth_page = "default";
    public int redirect_port = 885;
    public int max_login_attempts = 3;
    public String auth_cert;
    /**
     * Stays null unless the default rule's action is PASSIVE or NO_AUTH. For example, an ACTIVE
     * default action leaves it null.
     */
    public String default_action;
    /**
     * The constructor fills this with three categories, and rules go only into the second.
     */
    public List<RuleSet<IdentityPolicyRuleEOData>> categories;
    // Default login page for active authentication.
    public static String DEFAULT_ACTIVE_AUTH_HTML = "<!DOCTYPE html>\n" +
            "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" " +
              "/><title>Login</title><style type=\"text/css\">body {    margin:0;    " +
               "font-family:verdana,sans-serif;}h1 {    margin:0;    padding:12px 25px;    " +
               "background-color:#343434;    color:#ddd;}p {    margin:12px 25px;}strong {    " +
               "color:#E0042D;}div {    padding-left:23px;    font-weight: normal;    " +
               "font-size: 8pt;}input {    margin:12px 25px;}</style></head>" +
               "<body>    <form action=\"\" id=\"loginForm\" method=\"post\" name=\"loginForm\">  " +
               "      <h1>Login</h1>        <p><strong>Please enter your username and password or" +
               " login as a guest.</strong></p>        <div class=\"label\">Username            " +
               "<input id=\"name\" maxlength=\"100\" name=\"login\" type=\"text\" " +
               "value=\"\"/>        </div>        <div class=\"label\" id=\"label-password\">" +
               "Password            <input id=\"pass\" name=\"pass\" type=\"password\" " +
               "value=\"\"/>        </div>        <input id=\"submit-btn\" type=\"submit\" name=" +
               "\"login_action\" value=\"Submit\"/>        <p><font size=2 >-or-</font></p>        " +
               "<input id=\"login-btn\" type=\"submit\" name=\"guest_action\" " +
               "value=\"Login as guest\"/>    </form></body></html>\n";
    /**
     * Each instance starts with the shared default login page.
     */
    public String html_active_auth_response = DEFAULT_ACTIVE_AUTH_HTML;

    /**
     * One identity rule in deployment form, with its int fields holding 0/1 flags.
     */
    static class IdentityPolicyRuleEOData
        implements SqliteObjectData {

        public long id;
        public String name;
        public String action;
        public DefaultRuleEntry sourceNetworks;
        public DefaultRuleEntry destNetworks;
        public ServicesEntry sourcePorts;
        public ServicesEntry services;
        public VlanEntry vlanTags;
        public List<String> sourceZones = new ArrayList<>();
        public List<String> destZones = new ArrayList<>();
        public RealmEntry realm;
        public String auth_type;
        public String excluded_user_agent;
        public int disabled;
        public int captive_portal_fallback;
        public int guest_access_fallback;
        public int vpn_over_captive;

        @JsonCreator
        public IdentityPolicyRuleEOData(@JsonProperty("identityRule")
                                            IdentityRule rule) {
            this.id = rule.getRuleId();
            this.name = rule.getName();
            // The action must be non-null, since getActionString switches on it and a switch on a
            // null enum throws NullPointerException.
            this.action = getActionString(rule.getAction());
            // auth_type is set only when the action is not NO_AUTH and an auth type is given. In
            // every other case it stays null.
            if (!rule.getAction().equals(AuthAction.NO_AUTH)) {
                if (rule.getAuthType() != null) {
                    this.auth_type = getAuthTypeString(rule.getAuthType());
                }
            } else {
                this.auth_type = null;
            }
            this.sourceNetworks = EntryUtilities
                .buildNetworkEntriesNoGeo(rule.getSourceNetworks());
            this.destNetworks = EntryUtilities
                .buildNetworkEntriesNoGeo(rule.getDestinationNetworks());
            this.sourcePorts = EntryUtilities.buildServiceEntries(rule.getSourcePorts());
            this.services = EntryUtilities.buildServiceEntries(rule.getDestinationPorts());
            this.sourceZones = EntryUtilities.buildZoneEntries(rule.getSourceZones());
            this.destZones = EntryUtilities.buildZoneEntries(rule.getDestinationZones());
            // Without a realm, this field stays null rather than holding an empty entry.
            if (rule.getRealm() != null) {
                this.realm = EntryUtilities.buildRealmEntry(rule.getRealm());
            }
            this.guest_access_fallback = rule.getGuestAccessFallback() ? 1 : 0;
            // The flag is inverted, so an enabled rule is written with disabled = 0.
            this.disabled = rule.isEnabled() ? 0 : 1;

            // Fields not configured in models get fixed defaults
            this.vlanTags = EntryUtilities.buildVlanEntries(new ArrayList<>());
            this.excluded_user_agent = "";
            this.captive_portal_fallback = 0;
            this.vpn_over_captive = 1;
        }

        /**
         * Any constant not named in the switch falls through to the empty string.
         */
        public static String getActionString(AuthAction action) {
            switch (action) {
                case ACTIVE:
                    return "captive_portal";
                case PASSIVE:
                    return "ad_agent";
                case NO_AUTH:
                    return "no_auth";
            }
            return "";
        }

        /**
         * Constants not listed return the empty string. The constructor calls this only with a
         * non-null auth type.
         */
        public static String getAuthTypeString(AuthType authType) {
            switch (authType) {
                case HTTP_BASIC:
                    return "basic";
                case NTLM:
                    return "ntlm";
                case HTTP_NEGOTIATE:
                    return "advanced";
                case HTTP_RESPONSE_PAGE:
                    return "form";
            }
            return "";
        }
    }

    @JsonCreator
    public IdentityPolicyEOData(@JsonProperty("identityPolicy")
                                    IdentityPolicy identityPolicy,
                                @JsonProperty("identityRules")
                                    List<IdentityRule> identityRules) {
        this.setName(identityPolicy.getName());
        this.setUuid(identityPolicy.getUuid());
        this.description = "";
        this.max_login_attempts = 3;

        this.redirect_port = identityPolicy.getActiveAuthPort();
        // Without an active auth certificate, auth_cert stays null.
        if (identityPolicy.getActiveAuthCertificate() != null) {
            this.auth_cert = identityPolicy.getActiveAuthCertificate().getUuid();
        }
        // The policy must have a default identity rule, because its action is read here without a
        // null check.
        if (identityPolicy.getDefaultIdentityRule().getAuthAction() == AuthAction.PASSIVE) {
            this.default_action = "ad_agent";
        } else if (identityPolicy.getDefaultIdentityRule().getAuthAction() == AuthAction.NO_AUTH) {
            this.default_action = "no_auth";
        }

        // All three categories are built-in and start with empty rule lists. They differ only in
        // name and permission string.
        RuleSet<IdentityPolicyRuleEOData> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("identity.modify.admin");
        admin.setRules(new ArrayList<>(0));

        RuleSet<IdentityPolicyRuleEOData> standard = new RuleSet<>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("identity.modify");
        standard.setRules(new ArrayList<>(0));

        RuleSet<IdentityPolicyRuleEOData> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("identity.modify.root");
        root.setRules(new ArrayList<>(0));

        // The order admin, standard, root is the order of the categories in the record.
        this.categories = new ArrayList<RuleSet<IdentityPolicyRuleEOData>>(3);
        this.categories.add(admin);
        this.categories.add(standard);
        this.categories.add(root);

        // An empty rule list leaves all three categories empty. A null list throws
        // NullPointerException.
        for (IdentityRule identityRule : identityRules) {
            standard.getRules().add(new IdentityPolicyRuleEOData(identityRule));
        }
    }
}
