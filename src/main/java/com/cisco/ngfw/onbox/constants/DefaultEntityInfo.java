/*
 * Collects the fixed identifiers, names, numeric ids and text values of the built-in entities as
 * public static constants, plus one query, isDefaultUuid. A private set is filled once by the
 * static initializer from a subset of the UUID constants and the four IKE UUID arrays, and
 * isDefaultUuid answers membership against that set. Only that set and the public arrays are
 * mutable, and the shown code never changes the set after class initialization. Callers need no
 * setup or call order, because the class initializes itself on first use.
 */
package com.cisco.ngfw.onbox.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Has only static members. Every field with a literal String or primitive value is a constant
 * variable, so its position in the file does not matter. The arrays, LOCAL_REALM_ID and
 * DEFAULT_UUIDS are not constant variables and are set in textual order during class
 * initialization.
 */
public class DefaultEntityInfo {

    /**
     * The value "default" is shared with DEFAULT_TIMESETTINGS_UUID, OUTSIDE_NETWORK_UUID and
     * DEFAULT_PARENT_UUID, so an equals check cannot tell these four apart, and none of them is in
     * DEFAULT_UUIDS, so isDefaultUuid("default") returns false.
     */
    public static final String DEFAULT_DEPLOYMENT_DATA_UUID = "default";
    /**
     * This is the first entry added to DEFAULT_UUIDS, unlike the neighbouring checksum and
     * database ids, which are not added.
     */
    public static final String DEFAULT_DEPLOYMENT_INFO_UUID = "00000002-0000-0000-0000-000000000001";
    public static final String DEFAULT_DEPLOYED_CONFIG_CHECKSUM_UUID = "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6";
    public static final String DEFAULT_DATABASE_INFO = "00000001-0000-0000-0000-000000000001";

    /**
     * These three version ids are separate strings that differ only in their last digit, so a
     * lookup by value can still tell them apart.
     */
    public static final String DEFAULT_SRU_VERSION_UUID = "00000003-0000-0000-0000-000000000001";
    public static final String DEFAULT_VDB_VERSION_UUID = "00000003-0000-0000-0000-000000000002";
    public static final String DEFAULT_SNORT_VERSION_UUID = "00000003-0000-0000-0000-000000000003";

    /**
     * This prefix holds the first four groups of the 8-4-4-4-12 UUID layout and ends in a hyphen,
     * so only the twelve-character last group is missing from a full UUID.
     */
    public static final String CONTINENT_UUID_PREFIX = "ffffffff-3847-2947-1294-";

    public static final String ENCRYPTION_KEY_UUID = "6adc7474-37f8-482b-a9d2-8e0e34d1628a";
    public static final String DEFAULT_IPSVARIABLES_UUID = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";
    public static final String USER_IPSVARIABLES_UUID = "a2030fd1-0000-0000-83d6-10a89d307ee9";

    /**
     * This id is in DEFAULT_UUIDS. The two NAT policy ids and the object NAT rule container id are
     * also added, but the inside-outside NAT rule id is not.
     */
    public static final String ACCESS_CONTROL_POLICY_UUID = "c78e66bc-cb57-43fe-bcbf-96b79b3475b3";
    public static final String BEFORE_AUTO_NAT_POLICY_UUID = "a47cb8f5-fe55-11e4-8e99-21ddc284130f";
    public static final String AFTER_AUTO_NAT_POLICY_UUID = "a47cb8f6-fe55-11e4-8e99-4bad715b45e7";
    public static final String INSIDE_OUTSIDE_NAT_RULE_UUID = "18a4f572-c087-11e5-add2-3f45076a139e";
    public static final String OBJECT_NAT_RULE_CONTAINER_UUID = "a47ce008-fe55-11e4-8e99-4dd96c3782ed";
    public static final String DEFAULT_NTP_SERVER_UUID = "954f490f-7e76-11e5-bfa4-bbacca2d71bc";
    public static final String DEFAULT_NTP_USER_UUID = "00000004-0000-0000-0000-000000000002";
    public static final String DEFAULT_TIMESETTINGS_UUID = "default";

    /**
     * This id is in DEFAULT_UUIDS, but DEFAULT_IDENTITY_RULE_UUID is not.
     */
    public static final String DEFAULT_IDENTITY_POLICY_UUID = "a47ce009-fe55-11e4-8e99-63572aa3b97d";

    public static final String STATIC_ROUTE_ENTRY_CONTAINER_UUID = "a47ce00b-fe55-11e4-8e99-2742f8625c8f";
    public static final String INSIDE_SECURITY_ZONE_UUID = "90c377e0-b3e5-11e5-8db8-651556da7898";
    public static final String OUTSIDE_SECURITY_ZONE_UUID = "b1af33e1-b3e5-11e5-8db8-afdc0be5453e";
    /**
     * These zone names pair by role with the two zone UUIDs above, but the code does not link
     * them.
     */
    public static final String INSIDE_SECURITY_ZONE_NAME = "inside_zone";
    public static final String OUTSIDE_SECURITY_ZONE_NAME = "outside_zone";

    public static final String DEFAULT_OUTSIDE_INTERFACE_NAME = "outside";
    public static final String DEFAULT_OUTSIDE_INTERFACE_UUID = "8d6c41df-3e5f-465b-8e5a-d336b282f93f";

    public static final String DEFAULT_AUTH_INTERNAL_CERTIFICATE_UUID = "1c6c2baa-a5d3-11e5-91b9-b3d964fe85b0";
    public static final String DEFAULT_INTERNAL_CERTIFICATE_NAME = "DefaultInternalCertificate";
    public static final String DEFAULT_WEB_SERVER_CERTIFICATE_NAME = "DefaultWebserverCertificate";

    public static final String DHCP_SERVER_CONTAINER_UUID = "a47ce00c-fe55-11e4-8e99-f73968181bfd";

    public static final String DEFAULT_GEOLOCATION_VERSION_UUID = "e2822936-b3ff-11e5-b2b0-75809939b187";

    public static final int UNCATEGORIZED_ID = 65534;
    public static final String UNCATEGORIZED_CAT = "Uncategorized";
    public static final String UNCATEGORIZED_CAT_MENEMONIC = "uncat";
    public static final String UNCATEGORIZED_UUID = "89a91712-fe55-11e4-a157-a9da511cbd1e";

    public static final String DEFAULT_SSL_POLICY_UUID = "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f";

    public static final String SPECIAL_IDENTITIES_REALM_UUID = "f0550b71-0175-40fb-a34f-cbc7655b6fb5";

    public static final String DEFAULT_POLICY_RULE_ID_INFO_UUID = "a90d1410-c9dd-11e5-9eea-b1b15ae3d187";
    public static final String REALM_ID_INFO_UUID = "00000005-0000-0000-0000-000000000001";
    public static final String DEFAULT_FQDN_ID_INFO_UUID = "00000010-0000-0000-0000-000000000001";
    public static final String DEFAULT_BRIDGE_GROUP_INTERFACE_ID_INFO_UUID = "5762004e-466e-40fc-a027-94b42531c86a";
    public static final String DEFAULT_BRIDGE_GROUP_INTERFACE_HARDWARE_NAME_PREFIX = "BVI";

    public static final String CAPTIVE_PORTAL_ACCESS_RULE_UUID = "f0c24051-cb81-11e5-9f17-4544a7754e17";

    public static final String ACCESS_POLICY_DEFAULT_ACTION_RULE_UUID = "3216defa-ec70-11e5-aa2b-35fbf11cca7b";

    /**
     * All five of these IPS ids are added to DEFAULT_UUIDS, so isDefaultUuid returns true for each
     * of them.
     */
    public static final String IPS_BALANCED_SECURITY_AND_CONNECTIVITY = "abba00a0-cf29-425c-9d75-49699aadc898";
    public static final String IPS_CONNECTIVITY_OVER_SECURITY = "abbad193-46bd-4535-ade6-73cc7e76fb7b";
    public static final String IPS_MAXIMUM_DETECTION = "d224e29c-6c27-11e0-ac9d-988fc3da9be6";
    public static final String IPS_NO_RULES_ACTIVE = "abba416e-3127-11da-9f4c-d463d19aa744";
    public static final String IPS_SECURITY_OVER_CONNECTIVITY = "abba9b63-bb10-4729-b901-2e2aa0f4491c";

    /**
     * All four of these ids are added to DEFAULT_UUIDS.
     */
    public static final String CFP_BLOCK_MALWARE_ALL = "bf8b32a2-7f47-11e5-b36f-4ad0763818b0";
    public static final String CFP_CLOUD_LOOKUP_ALL = "83a906d8-ebf2-4594-b34d-4f88516e7650";
    public static final String CFP_BLOCK_OFFICE_DOCUMENTS_PDF_UPLOAD_BLOCK_MALWARE_OTHERS = "f6def727-09f7-45af-a97f-4d1891881341";
    public static final String CFP_BLOCK_OFFICE_DOCUMENTS_UPLOAD_BLOCK_MALWARE_OTHERS = "82bf1a45-ff53-4560-98ce-efbc24f98cbb";

    /**
     * None of these three rule ids is in DEFAULT_UUIDS, so isDefaultUuid returns false for them.
     */
    public static final String DEFAULT_IDENTITY_RULE_UUID = "a47ce00a-fe55-11e4-8e99-938c341d3df1";
    public static final String INSIDE_OUTSIDE_RULE_UUID = "0136ef2f-b570-11e5-ac18-29a4a2c9797d";
    public static final String INSIDE_INSIDE_RULE_UUID = "5e06c2c0-4eaa-11e6-beb8-9e71128cae77";

    /**
     * This is the same "default" string as DEFAULT_DEPLOYMENT_DATA_UUID and is not in
     * DEFAULT_UUIDS.
     */
    public static final String OUTSIDE_NETWORK_UUID = "default";

    /**
     * This id is the last single entry added to DEFAULT_UUIDS.
     */
    public static final String DEFAULT_GROUP_POLICY_UUID = "e5600858-d11e-11e8-8c02-a35f8ff4c420";
    public static final String DEFAULT_GROUP_POLICY_NAME = "DfltGrpPolicy";

    /**
     * This array has six entries; the trailing comma is legal Java and adds no element. It is
     * copied into DEFAULT_UUIDS, so it must stay declared above the static block. If it were moved
     * below, it would still be null when the block runs, and Arrays.asList would throw a
     * NullPointerException during class initialization.
     */
    public static final String IKEV1_POLICY_UUIDS[] = {
            "a9b5fd78-18f1-11e6-a2fb-dd7d53bd3364", "a9d3e5ba-18f1-11e6-a2fb-f90a2b52e881",
            "a9faa7a0-18f1-11e6-a2fb-39f5bbc69a42", "aa061952-18f1-11e6-a2fb-39b035490afe",
            "08ccdc6e-ae9a-11e8-88b8-5f26ed485972", "08cd037f-ae9a-11e8-88b8-51b9c84c6288",};

    /**
     * This array has four entries, all copied into DEFAULT_UUIDS at class initialization.
     */
    public static final String IKEV1_PROPOSAL_UUIDS[] = {
            "aa6acea2-18f1-11e6-a2fb-59aa2385cdca", "aa5f0ed0-18f1-11e6-a2fb-999a685b2162",
            "aa744486-18f1-11e6-a2fb-573484dae41a", "aa85f7ce-18f1-11e6-a2fb-85b03ea5e9d8",};

    /**
     * This array has three entries, copied into DEFAULT_UUIDS.
     */
    public static final String IKEV2_POLICY_UUIDS[] = {
            "aa425f0a-18f1-11e6-a2fb-8fd9c7ee3934", "aa48eebc-18f1-11e6-a2fb-cd18cd7eeb3f",
            "aa4f575e-18f1-11e6-a2fb-21be521af25c",};

    /**
     * This array has three entries, copied into DEFAULT_UUIDS.
     */
    public static final String IKEV2_PROPOSAL_UUIDS[] = {
            "aaa65114-18f1-11e6-a2fb-99d8fde2236f", "aa9b2d82-18f1-11e6-a2fb-cfb0ee14ac28",
            "61a558cf-22c0-11e6-8519-abdacfca382b",};

    /**
     * Has the same long value as DEFAULT_IDENTITY_RULE_ID, so an id alone does not say which of
     * these two constants it came from.
     */
    public static final long DEFAULT_ACCESS_RULE_ID = 268435457;
    public static final long ACCESS_POLICY_DEFAULT_ACTION_RULE_ID = 1;

    public static final String ACCESS_CONTROL_POLICY_NAME = "NGFW-Access-Policy";
    public static final String BEFORE_AUTO_MANUAL_NAT_POLICY_NAME = "NGFW-Before-Auto-NAT-Policy";
    public static final String AFTER_AUTO_MANUAL_NAT_POLICY_NAME = "NGFW-After-Auto-NAT-Policy";
    public static final String AUTO_NAT_POLICY_NAME = "NGFW-Auto-NAT-Policy";

    /**
     * The three policy ids below are added to DEFAULT_UUIDS, but
     * DEFAULT_SECURITY_INTELLIGENCE_FEED_SCHEDULE_UUID is not.
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_POLICY_UUID = "3fbf2904-290f-11e7-a508-59e41e77fd26";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_POLICY_NAME = "NGFW-Default-Security-Intelligence-Policy";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_UUID = "7f9228c9-3678-11e7-a2d7-f33c933cac39";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_NAME = "NGFW-Default-Security-Intelligence-Network-Policy";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_UUID = "b025ec40-3678-11e7-b89c-812cd95b7184";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_NAME = "NGFW-Default-Security-Intelligence-URL-Policy";
    public static final String DEFAULT_SECURITY_INTELLIGENCE_FEED_SCHEDULE_UUID = "e1cb944a-4031-11e7-bc7d-bd3ccc89f144";

    /**
     * The 18 is only a starting capacity. The static block adds 35 distinct strings, and HashSet
     * grows as needed.
     */
    private final static Set<String> DEFAULT_UUIDS = new HashSet<>(18);
    // UUIDs of the built-in entities recognized by isDefaultUuid
    static {
        // This block reads the arrays and DEFAULT_UUIDS, so it depends on their initializers
        // appearing earlier in the file. The String constants are constant variables and are ready
        // whatever their position.
        DEFAULT_UUIDS.add(DEFAULT_DEPLOYMENT_INFO_UUID);
        DEFAULT_UUIDS.add(ACCESS_CONTROL_POLICY_UUID);

        DEFAULT_UUIDS.add(BEFORE_AUTO_NAT_POLICY_UUID);
        DEFAULT_UUIDS.add(AFTER_AUTO_NAT_POLICY_UUID);
        DEFAULT_UUIDS.add(OBJECT_NAT_RULE_CONTAINER_UUID);

        DEFAULT_UUIDS.add(DEFAULT_IDENTITY_POLICY_UUID);

        DEFAULT_UUIDS.add(DEFAULT_SECURITY_INTELLIGENCE_POLICY_UUID);
        DEFAULT_UUIDS.add(DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_UUID);
        DEFAULT_UUIDS.add(DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_UUID);

        DEFAULT_UUIDS.add(IPS_BALANCED_SECURITY_AND_CONNECTIVITY);
        DEFAULT_UUIDS.add(IPS_CONNECTIVITY_OVER_SECURITY);
        DEFAULT_UUIDS.add(IPS_MAXIMUM_DETECTION);
        DEFAULT_UUIDS.add(IPS_NO_RULES_ACTIVE);
        DEFAULT_UUIDS.add(IPS_SECURITY_OVER_CONNECTIVITY);

        DEFAULT_UUIDS.add(CFP_BLOCK_MALWARE_ALL);
        DEFAULT_UUIDS.add(CFP_CLOUD_LOOKUP_ALL);
        DEFAULT_UUIDS.add(CFP_BLOCK_OFFICE_DOCUMENTS_PDF_UPLOAD_BLOCK_MALWARE_OTHERS);
        DEFAULT_UUIDS.add(CFP_BLOCK_OFFICE_DOCUMENTS_UPLOAD_BLOCK_MALWARE_OTHERS);

        // The array contents are copied when this runs, so later writes to the public array
        // elements do not change what isDefaultUuid reports. Because the target is a set, any
        // duplicate value is stored once.
        DEFAULT_UUIDS.addAll(Arrays.asList(IKEV1_POLICY_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(IKEV2_POLICY_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(IKEV1_PROPOSAL_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(IKEV2_PROPOSAL_UUIDS));

        // In total there are 19 single ids plus 16 array ids, which gives 35 set entries. A new
        // built-in entity is reported by isDefaultUuid only if its id is added here.
        DEFAULT_UUIDS.add(DEFAULT_GROUP_POLICY_UUID);
    }

    /**
     * Returns true only when the string equals one of the set's entries exactly, character for
     * character and case included. For example, IPS_MAXIMUM_DETECTION gives true, while the same
     * id in upper case, "default", or null each give false.
     */
    public static boolean isDefaultUuid(final String uuid) {
        return DEFAULT_UUIDS.contains(uuid);
    }

    /**
     * These are three NTP host names in primary, secondary and tertiary order that differ only in
     * their leading digit.
     */
    public static final String PRIMARY_NTP_SERVER = "0.sourcefire.pool.ntp.org";
    public static final String SECONDARY_NTP_SERVER = "1.sourcefire.pool.ntp.org";
    public static final String TERTIARY_NTP_SERVER = "2.sourcefire.pool.ntp.org";

    public static final String DEFAULT_IDENTITY_POLICY_NAME = "NGFW-Default-Identity-Policy";
    public static final String DEFAULT_IDENTITY_RULE_NAME = "NGFW-Default-Rule-No-Auth";

    /**
     * Has the same value as DEFAULT_ACCESS_RULE_ID.
     */
    public static final long DEFAULT_IDENTITY_RULE_ID = 268435457;

    public static final String SPECIAL_IDENTITIES_REALM_NAME = "Special-Identities-Realm";

    /**
     * This is the same "default" string as DEFAULT_DEPLOYMENT_DATA_UUID.
     */
    public static final String DEFAULT_PARENT_UUID = "default";

    public static final String DISPLAY_MASK_FOR_SENSITIVE_FIELD = "*********";

    public static final int DEFAULT_REALM_ID = 3;
    public static final int DEFAULT_SPECIAL_REALM_ID = 0;
    /**
     * In CIDR notation a prefix length of 0 matches every address, so this covers all IPv4
     * addresses and ANY_IPV6_VALUE covers all IPv6 addresses.
     */
    public static final String ANY_IPV4_VALUE = "0.0.0.0/0";
    public static final String ANY_IPV6_VALUE = "::/0";
    public static final String ANY_IPV4_NAME = "any-ipv4";
    public static final String ANY_IPV6_NAME = "any-ipv6";

    public static final String DEFAULT_SSL_POLICY_NAME = "NGFW-Default-SSL-Policy";
    public static final String SSL_POLICY_DEFAULT_ACTION_RULE_UUID = "c3751ce1-d8f8-11e6-a1b7-91f07964d342";

    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_NAME = "NGFW-Default-Certificate";
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_GOUP_NAME = "Cisco-Trusted-Authorities";
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_GROUP_UUID = "49adf398-c01d-11e6-be59-51eddb69b996";

    public static final int PENDING_USER_ID = 9999995;

    public static final String DEFAULT_INTERNAL_CA_CERTIFICATE_UUID = "b60f40b1-de7d-11e6-95cc-8df03525963b";

    public static final String DEFAULT_INTERNAL_CA_CERTIFICATE_NAME = "NGFW-Default-InternalCA";

    public static final String DEFAULT_ADMIN_NAME = "admin";
    public static final String EXTERNAL_ADMIN_NAME = "ext_admin";

    public static final String LOCAL_IDENTITY_SOURCE_UUID = "e3e74c32-3c03-11e8-983b-95c21a1b6da9";
    /**
     * Unlike the int ids, this is a boxed Integer. Comparing two Integer objects with == compares
     * references, so callers should use equals or unbox it first.
     */
    public static final Integer LOCAL_REALM_ID = 9999999;
    public static final String LOCAL_IDENTITY_SOURCE_NAME = "LocalIdentitySource";

    /**
     * These ids share their first group and middle groups with the three version ids above and
     * differ only in the last digit, 7 and 8, so they remain distinct values.
     */
    public static final String AAA_SETTING_HTTPS_UUID = "00000003-0000-0000-0000-000000000007";
    public static final String AAA_SETTING_SSH_UUID = "00000003-0000-0000-0000-000000000008";
    public static final String AAA_SETTING_HTTPS_NAME = "HTTPS";
    public static final String AAA_SETTING_SSH_NAME = "SSH";

    public static final String NAS_IP = "0.0.0.0";

    public static final String CISCO_AVP_KEY = "Cisco-AVPair";

    /**
     * The three role ids differ only in their last two digits: 11, 12 and 13.
     */
    public static final String USER_ROLE_ADMIN_UUID = "00000011-0000-0000-0000-000000000011";
    public static final String USER_ROLE_READ_WRITE_UUID = "00000011-0000-0000-0000-000000000012";
    public static final String USER_ROLE_READ_UUID = "00000011-0000-0000-0000-000000000013";

    public static final String DEFAULT_STATIC_ROUTE_ENTRY_CONTAINER_NAME = "Static-Route-Entry-Container";
    public static final String DEFAULT_CONNECTIVITY_SETTING_NAME = "Connectivity-Setting";
    public static final String DEFAULT_WEB_UI_CERTIFICATE_NAME = "Web-UI-Certificate";
    public static final String DEFAULT_DHCP_SERVER_CONTAINER_NAME = "DHCP-Server-Container";
    public static final String DEFAULT_DEVICE_LOG_SETTINGS_NAME = "Device-Log-Settings";
    public static final String DEFAULT_INTRUSION_SETTINGS_NAME = "Intrusion-Settings";

    public static final String UMBRELLA_DNS_SERVER_GROUP_ID_INFO_UUID = "00000012-0000-0000-0000-000000000001";

    public static final String DEFAULT_DATA_DNS_SETTINGS_ID_INFO_UUID = "00000013-0000-0000-0000-000000000001";
    public static final String DEFAULT_DEVICE_DNS_SETTINGS_ID_INFO_UUID = "00000014-0000-0000-0000-000000000001";
    public static final String DEFAULT_DNS_SERVER_GROUP_NAME = "DefaultDNS";
    public static final String DEFAULT_HA_CONFIGURATION_UUID = "76ha83ga-c872-11f2-8be8-8e45bb1943c0";
    public static final String DEFAULT_HA_FAILOVERCRITERIA_UUID = "c3751de1-d7f7-11e6-a1b7-91f07978d342";

    public static final String DEFAULT_DATA_DNS_SETTINGS_NAME = "DataDNSSettings";
    public static final String DEFAULT_DEVICE_DNS_SETTINGS_NAME = "DeviceDNSSettings";
    public static final String UMBRELLA_DNS_SERVER_GROUP_NAME = "CiscoUmbrellaDNSServerGroup";
    public static final String CUSTOM_DNS_SERVER_GROUP_NAME = "CustomDNSServerGroup";

    public static final String UMBRELLA_DNS_IPV4_SERVER_1 = "208.67.222.222";

    public static final String UMBRELLA_DNS_IPV4_SERVER_2 = "208.67.220.220";

    /**
     * The second name begins with this whole string, so a startsWith check on this value also
     * matches AUTO_DEPLOY_NAME_EZ_SETUP_2, while an equals check does not.
     */
    public static final String AUTO_DEPLOY_NAME_EZ_SETUP_1 = "Device Setup Automatic Deployment";
    public static final String AUTO_DEPLOY_NAME_EZ_SETUP_2 = "Device Setup Automatic Deployment (Final Step)";
    public static final String AUTO_DEPLOY_NAME_VDB_SRU = "Automatic Deployment (VDB/Rule Update)";
    public static final String AUTO_DEPLOY_NAME_RESTORE = "Automatic Deployment after Restore";

    public static final String DEFAULT_WEB_ANALYTICS_SETTING_UUID = "00000004-0000-0000-0000-000000000001";

    /**
     * Each of these three name constants is paired with a UUID on the line below it, and the UUIDs
     * differ only in their first group.
     */
    public static final String DEFAULT_DATA_SSL_CIPHER_SETTINGS_NAME = "DefaultDataSSLCipherSetting";
    public static final String DEFAULT_DATA_SSL_CIPHER_SETTINGS_UUID = "00000015-0000-0000-0000-000000000001";
    public static final String CISCO_DEFAULT_SSL_CIPHER_NAME = "DefaultSSLCipher";
    public static final String CISCO_DEFAULT_SSL_CIPHER_UUID = "00000016-0000-0000-0000-000000000001";
    public static final String CISCO_RECOMMENDED_SSL_CIPHER_NAME = "CiscoRecommendedCipher";
    public static final String CISCO_RECOMMENDED_SSL_CIPHER_UUID = "00000017-0000-0000-0000-000000000001";

    public static final String SF_AUTHORITY = "63e0799a-9aeb-11d9-90c8-000d56c722b0";

    /**
     * Both strings end in a colon. A contains("with") check matches both because "without" starts
     * with "with", but contains("with 3des") matches only WITH_DES_STRING.
     */
    public static final String WITHOUT_DES_STRING = "Default setting without 3des or higher cipher support:";
    public static final String WITH_DES_STRING = "Default setting with 3des or higher cipher support:";

    public static final String FTS_INDEX_NAME = "ftsIndex";
    public static final String INDEX_FIELD = "indexString";
    public static final String FTS_KEYWORD = "fts";
}
