/*
 * Converts an IdentityPolicy and its IdentityRule list into one flat, snake_case record marked as
 * SqliteObjectData. The constructor copies the policy-level settings and maps the default rule's
 * action to a string. It then builds three built-in rule categories and puts every converted rule
 * in the standard one. Each rule goes through the nested IdentityPolicyRuleEOData constructor,
 * which turns enums into strings and booleans into 0/1 integers using its two static lookup
 * methods. Jackson calls both constructors through @JsonCreator, so the input must use the
 * property names identityPolicy, identityRules and identityRule.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.AuthType;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.RealmSequence;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class IdentityPolicyEOData extends BaseObjectEOData implements SqliteObjectData {
    /**
     * Login page written into html_active_auth_response for every new policy: a form that posts a
     * username and password, plus a separate guest login button. The field is static and not
     * final, and the constructor reads it each time it runs.
     */
    public static String DEFAULT_ACTIVE_AUTH_HTML =
            "<!DOCTYPE html>\n" + "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><title>Login</title><style type=\"text/css\">body {    margin:0;    font-family:verdana,sans-serif;}h1 {    margin:0;    padding:12px 25px;    background-color:#343434;    color:#ddd;}p {    margin:12px 25px;}strong {    color:#E0042D;}div {    padding-left:23px;    font-weight: normal;    font-size: 8pt;}input {    margin:12px 25px;}</style></head><body>    <form action=\"\" id=\"loginForm\" method=\"post\" name=\"loginForm\">        <h1>Login</h1>        <p><strong>Please enter your username and password or login as a guest.</strong></p>        <div class=\"label\">Username            <input id=\"name\" maxlength=\"100\" name=\"login\" type=\"text\" value=\"\"/>        </div>        <div class=\"label\" id=\"label-password\">Password            <input id=\"pass\" name=\"pass\" type=\"password\" value=\"\"/>        </div>        <input id=\"submit-btn\" type=\"submit\" name=\"login_action\" value=\"Submit\"/>        <p><font size=2 >-or-</font></p>        <input id=\"login-btn\" type=\"submit\" name=\"guest_action\" value=\"Login as guest\"/>    </form></body></html>\n";

    public String description;
    public int max_login_attempts;
    public int redirect_port;
    public String auth_cert;
    public String default_action;
    /**
     * After construction this always holds three entries in the order admin, standard, root, and
     * only the standard category receives rules.
     */
    public List<RuleSet<IdentityPolicyRuleEOData>> categories;
    public String active_auth_page;
    public String html_active_auth_response;

    @JsonCreator
    public IdentityPolicyEOData(@JsonProperty("identityPolicy") IdentityPolicy identityPolicy,
            @JsonProperty("identityRules") List<IdentityRule> identityRules) {

        // Every policy starts with the default page and this built-in HTML; the constructor does
        // not read a custom page from the policy.
        active_auth_page = "default";
        html_active_auth_response = DEFAULT_ACTIVE_AUTH_HTML;

        this.setName(identityPolicy.getName());
        this.setUuid(identityPolicy.getUuid());
        // The description and the login attempt limit are not taken from the policy: every record
        // gets an empty description and a limit of 3.
        this.description = "";
        this.max_login_attempts = 3;
        this.redirect_port = identityPolicy.getActiveAuthPort();
        // auth_cert stays null when no active-auth certificate is set; otherwise only the
        // certificate's UUID is stored, not its content.
        if (identityPolicy.getActiveAuthCertificate() != null) {
            this.auth_cert = identityPolicy.getActiveAuthCertificate().getUuid();
        }

        // apply default_action based on the default identity rule associated with the identity
        // policy
        if (identityPolicy.getDefaultIdentityRule().getAuthAction() == AuthAction.PASSIVE) {
            // PASSIVE maps to the same string that getActionString uses. Any other action, ACTIVE
            // included, leaves default_action null. getDefaultIdentityRule() must not return null,
            // or the if condition above throws.
            default_action = "ad_agent";
        } else if (identityPolicy.getDefaultIdentityRule().getAuthAction() == AuthAction.NO_AUTH) {
            default_action = "no_auth";
        }

        // Each category gets its own empty rule list; rules are added only to standard's list, so
        // admin and root stay empty.
        RuleSet<IdentityPolicyRuleEOData> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("identity.modify.admin");
        admin.setRules(new ArrayList<IdentityPolicyRuleEOData>(0));

        RuleSet<IdentityPolicyRuleEOData> standard = new RuleSet<>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("identity.modify");
        standard.setRules(new ArrayList<IdentityPolicyRuleEOData>(0));

        RuleSet<IdentityPolicyRuleEOData> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("identity.modify.root");
        root.setRules(new ArrayList<IdentityPolicyRuleEOData>(0));

        // Initial capacity 3 fits the three categories, and the order of the adds fixes the order
        // of the list.
        categories = new ArrayList<RuleSet<IdentityPolicyRuleEOData>>(3);
        categories.add(admin);
        categories.add(standard);
        categories.add(root);

        // identityRules must be non-null; an empty list leaves every category without rules.
        // Converted rules keep the input order.
        for (IdentityRule identityRule : identityRules) {
            standard.getRules().add(new IdentityPolicyRuleEOData(identityRule));
        }
    }

    /**
     * Flattened form of one IdentityRule, with network, port, zone and realm references converted
     * through EntryUtilities and RealmEntry.
     */
    static class IdentityPolicyRuleEOData implements SqliteObjectData {
        public long id;
        public String name;
        public DefaultRuleEntry sourceNetworks;
        public DefaultRuleEntry destNetworks;
        public ServicesEntry sourcePorts;
        public ServicesEntry services;
        public VlanEntry vlanTags;
        public List<String> sourceZones = new ArrayList<String>();
        public List<String> destZones = new ArrayList<String>();
        public RealmEntry realm;
        public String action;
        public String auth_type;
        public String excluded_user_agent;
        public int disabled; // 0 => enabled; 1 => disabled
        /**
         * These three flags, like disabled, hold 1 for on and 0 for off.
         */
        public int captive_portal_fallback;
        public int guest_access_fallback;
        public int vpn_over_captive;

        @JsonCreator
        public IdentityPolicyRuleEOData(@JsonProperty("identityRule") IdentityRule rule) {
            this.id = rule.getRuleId();
            this.name = rule.getName();
            // getActionString switches on the action and throws NullPointerException when it is
            // null, so every rule must carry an action; this happens before the equals call below.
            this.action = IdentityPolicyRuleEOData.getActionString(rule.getAction());
            // NO_AUTH rules never carry an auth type; for other actions auth_type stays null only
            // when the rule has none. Example: ACTIVE with HTTP_NEGOTIATE gives action
            // captive_portal and auth_type advanced.
            if (!rule.getAction().equals(AuthAction.NO_AUTH)) {
                if (rule.getAuthType() != null) {
                    this.auth_type = IdentityPolicyRuleEOData.getAuthTypeString(rule.getAuthType());
                }
            } else {
                this.auth_type = null;
            }
            this.sourceNetworks = EntryUtilities.buildNetworkEntriesNoGeo(rule.getSourceNetworks());
            this.destNetworks = EntryUtilities.buildNetworkEntriesNoGeo(rule.getDestinationNetworks());
            this.sourcePorts = EntryUtilities.buildServiceEntries(rule.getSourcePorts());
            this.services = EntryUtilities.buildServiceEntries(rule.getDestinationPorts());
            this.sourceZones = EntryUtilities.buildZoneEntries(rule.getSourceZones());
            this.destZones = EntryUtilities.buildZoneEntries(rule.getDestinationZones());
            // Only these two realm kinds have RealmEntry conversions; a realm of any other type
            // leaves realm null, the same as having no realm.
            if (rule.getRealm() != null) {
                if (rule.getRealm() instanceof IdentityRealmBase) {
                    this.realm = new RealmEntry((IdentityRealmBase) rule.getRealm());
                } else if (rule.getRealm() instanceof RealmSequence) {
                    this.realm = new RealmEntry((RealmSequence) rule.getRealm());
                }

            }
            this.guest_access_fallback = rule.getGuestAccessFallback() ? 1 : 0;

            // Inverted mapping: enabled true gives disabled 0, as the field comment describes.
            this.disabled = rule.isEnabled() ? 0 : 1;

            // set defaults
            this.vlanTags = EntryUtilities.buildVlanEntries(new ArrayList<String>());
            // These values are fixed for every rule whatever the input: no excluded user agent, no
            // captive portal fallback, and VPN over captive switched on. The VLAN tags above are
            // built from an empty list.
            this.excluded_user_agent = "";
            this.captive_portal_fallback = 0;
            this.vpn_over_captive = 1;
        }

        /**
         * Maps an auth action to its stored string. Constants not listed fall through to the empty
         * string, and a null action throws NullPointerException from the switch.
         */
        public static String getActionString(AuthAction action) {
            switch (action) {
                case ACTIVE:
                    return "captive_portal";
                case PASSIVE:
                    return "ad_agent";
                case NO_AUTH:
                    return "no_auth";
                default:
                    return "";
            }
        }

        /**
         * Same pattern for auth types: HTTP_NEGOTIATE becomes advanced and HTTP_RESPONSE_PAGE
         * becomes form, while anything not listed yields the empty string.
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
                default:
                    return "";
            }
        }
    }
}
