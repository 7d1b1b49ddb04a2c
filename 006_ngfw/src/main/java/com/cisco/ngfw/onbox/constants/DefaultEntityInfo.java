package com.cisco.ngfw.onbox.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains all the default entity attribute values
 * that are needed during system initialization, and during factory
 * default reset etc.
 */
public class DefaultEntityInfo {
    /**
     * Default placeholder uuid for default deployment data to be set 
     * in deployment config, which would be later populated at server 
     * start up.
     */
    public static final String DEFAULT_DEPLOYMENT_DATA_UUID = "default";

    /**
     * Default UUID for DeploymentInfo.
     */
    public static final String DEFAULT_DEPLOYMENT_INFO_UUID = "00000002-0000-0000-0000-000000000001";

    /**
     * Default UUID for {@code DeployedConfigChecksum}.
     */
    public static final String DEFAULT_DEPLOYED_CONFIG_CHECKSUM_UUID = "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6";

    /**
     * Default UUID for DatabaseInfo.
     */
    public static final String DEFAULT_DATABASE_INFO = "00000001-0000-0000-0000-000000000001";

    /**
     * Default UUID for a PlatformSetting Object
     */
    public static final String DEFAULT_PLATFORM_INFO = "00000002-0002-0002-0000-000000000002";

    /**
     * Default UUID for a SRUVersion Object
     */
    public static final String DEFAULT_SRU_VERSION_UUID = "00000003-0000-0000-0000-000000000001";

    /**
     * Default UUID for a VDBVersion Object
     */
    public static final String DEFAULT_VDB_VERSION_UUID = "00000003-0000-0000-0000-000000000002";
    
    /**
     * Default UUID for a SnortVersionInfo Object
     */
    public static final String DEFAULT_SNORT_VERSION_UUID = "00000003-0000-0000-0000-000000000003";

    /**
     * UUID prefix for Continent Objects
     */
    public static final String CONTINENT_UUID_PREFIX = "ffffffff-3847-2947-1294-";

    /**
     * Encryption Key Info
     */
    public static final String ENCRYPTION_KEY_UUID = "6adc7474-37f8-482b-a9d2-8e0e34d1628a";

    /**
     * Default UUID for IPSVariables Object
     */
    public static final String DEFAULT_IPSVARIABLES_UUID = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";

    /**
     * UUID for user created IPSVariables set
     */
    public static final String USER_IPSVARIABLES_UUID = "a2030fd1-0000-0000-83d6-10a89d307ee9";

    /**
     * Default UUID for AccessPolicy Object
     */
    public static final String ACCESS_CONTROL_POLICY_UUID = "c78e66bc-cb57-43fe-bcbf-96b79b3475b3";

    /**
     * Default UUID for File Policy Configurations Object.
     */
    public static final String FILE_POLICY_CONFIGURATIONS_UUID = "00000003-0000-0000-0000-000000000014";

    /**
     * Default UUID for AMP Cloud Config Object.
     */
    public static final String AMP_CLOUD_CONFIG_UUID = "00000003-0000-0000-0000-000000000015";

    /**
     * Default UUID for Before Auto NAT Object.
     */
    public static final String BEFORE_AUTO_NAT_POLICY_UUID = "a47cb8f5-fe55-11e4-8e99-21ddc284130f";

    /**
     * Default UUID for After Auto NAT Object.
     */
    public static final String AFTER_AUTO_NAT_POLICY_UUID = "a47cb8f6-fe55-11e4-8e99-4bad715b45e7";

    /**
     * Default UUID for Inside Outside NAT Rule Object.
     */
    public static final String INSIDE_OUTSIDE_NAT_RULE_UUID = "18a4f572-c087-11e5-add2-3f45076a139e";

    /**
     * Default UUID for Object NAT Rule Container Object.
     */
    public static final String OBJECT_NAT_RULE_CONTAINER_UUID = "a47ce008-fe55-11e4-8e99-4dd96c3782ed";

    /**
     * Default UUID for NTP Server Object.
     */
    public static final String DEFAULT_NTP_SERVER_UUID = "954f490f-7e76-11e5-bfa4-bbacca2d71bc";
    
    /**
     * Default UUID for NTP System user Object.
     */
    public static final String DEFAULT_NTP_USER_UUID = "00000004-0000-0000-0000-000000000002";

    /**
     * This pregenerated uuid is used for default ptp settings.
     */
    public static final String DEFAULT_PTP_UUID = "93721434-b4e8-11e9-b32c-3dfb86da304e";

    /**
     * Default ID for default Time Settings.
     */
    public static final String DEFAULT_TIMESETTINGS_UUID = "default";

    /**
     * Default UUID for Identity Policy Object.
     */
    public static final String DEFAULT_IDENTITY_POLICY_UUID = "a47ce009-fe55-11e4-8e99-63572aa3b97d";

    /**
     * Default UUID for Static Route Entry Container Object.
     */
    public static final String STATIC_ROUTE_ENTRY_CONTAINER_UUID = "a47ce00b-fe55-11e4-8e99-2742f8625c8f";

    /**
     * Default UUID for Inside Security Zone Object.
     */
    public static final String INSIDE_SECURITY_ZONE_UUID = "90c377e0-b3e5-11e5-8db8-651556da7898";

    /**
     * Default UUID for Outside Security Zone Object.
     */
    public static final String OUTSIDE_SECURITY_ZONE_UUID = "b1af33e1-b3e5-11e5-8db8-afdc0be5453e";

    /**
     * Default Name for Inside Security Zone Object.
     */
    public static final String INSIDE_SECURITY_ZONE_NAME = "inside_zone";
    
    /**
     * Default Name for Outside Security Zone Object.
     */
    public static final String OUTSIDE_SECURITY_ZONE_NAME = "outside_zone";

    /**
     * Default Name Outside Interface Object.
     */
    public static final String DEFAULT_OUTSIDE_INTERFACE_NAME = "outside";

    /**
     * Fixed id of the interface whose default name is DEFAULT_OUTSIDE_INTERFACE_NAME.
     */
    public static final String DEFAULT_OUTSIDE_INTERFACE_UUID = "8d6c41df-3e5f-465b-8e5a-d336b282f93f";

    /**
     * Default UUID for Authentication Internal Certificate.
     */
    public static final String DEFAULT_AUTH_INTERNAL_CERTIFICATE_UUID = "1c6c2baa-a5d3-11e5-91b9-b3d964fe85b0";

    /**
     * Default Name for Internal Certificate Object.
     */
    public static final String DEFAULT_INTERNAL_CERTIFICATE_NAME = "DefaultInternalCertificate";

    /**
     * Default Name for Web Server Certificate Object.
     */
    public static final String DEFAULT_WEB_SERVER_CERTIFICATE_NAME = "DefaultWebserverCertificate";

    /**
     * Default UUID for DHCP Server Container Object.
     */
    public static final String DHCP_SERVER_CONTAINER_UUID = "a47ce00c-fe55-11e4-8e99-f73968181bfd";

    /**
     * Default UUID for default Geolocation ( V2 ) version object.
     */
    public static final String DEFAULT_GEOLOCATION_VERSION_UUID = "e2822936-b3ff-11e5-b2b0-75809939b187";

    /**
     * Default UUID for default FirepowerAnalyticsCenter-22 object.
     */
    public static final String DEFAULT_FIREPOWERANALYTICSCENTERS_UUID = "00000005-0000-0000-0000-000000000022";

    /**
     * Uncategorized category id
     */
    public static final int UNCATEGORIZED_ID = 0xfffe;

    /**
     * Uncategorized category name
     */
    public static final String UNCATEGORIZED_CAT = "Uncategorized";

    /**
     * Uncategorized menemonic category name
     */
    public static final String UNCATEGORIZED_CAT_MENEMONIC = "uncat";

    /**
     * Uncategorized category uuid
     */
    public static final String UNCATEGORIZED_UUID = "abba9b63-bb10-4729-b901-2e2aa0f65534";

    /**
     * Default UUID for SSLPolicy Object
     */
    public static final String DEFAULT_SSL_POLICY_UUID = "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f";

    /**
     * Special Identities Realm UUID
     */
    public static final String SPECIAL_IDENTITIES_REALM_UUID = "f0550b71-0175-40fb-a34f-cbc7655b6fb5";

    /**
     * Default UUID for IDG's PolicyRuleIdGenerationInfo Object
     */
    public static final String DEFAULT_POLICY_RULE_ID_INFO_UUID = "a90d1410-c9dd-11e5-9eea-b1b15ae3d187";

    /**
     * Default UUID for IDG's RealmIdGenerationInfo Object
     */
    public static final String REALM_ID_INFO_UUID = "00000005-0000-0000-0000-000000000001";

    /**
     * Default UUID for IDG's InterfaceIdGenerationInfo Object
     */
    public static final String DEFAULT_BRIDGE_GROUP_INTERFACE_ID_INFO_UUID = "5762004e-466e-40fc-a027-94b42531c86a";

    /**
     * The default name prefix for a {@link BridgeGroupInterface}
     */
    public static final String DEFAULT_BRIDGE_GROUP_INTERFACE_HARDWARE_NAME_PREFIX = "BVI";

    /**
     * The default name prefix for a {@link EtherChannelInterface}
     */
    public static final String DEFAULT_ETHER_CHANNEL_INTERFACE_HARDWARE_NAME_PREFIX = "Port-channel";

    /**
     * The default name prefix for a {@link VirtualTunnelInterface}
     */
    public static final String DEFAULT_VIRTUAL_TUNNEL_INTERFACE_HARDWARE_NAME_PREFIX = "Tunnel";

    /**
     * Default UUID for Captive Portal Access Rule
     */
    public static final String CAPTIVE_PORTAL_ACCESS_RULE_UUID = "f0c24051-cb81-11e5-9f17-4544a7754e17";
    
    /**
     * Default UUID for Access Policy Default Action Rule.
     */
    public static final String ACCESS_POLICY_DEFAULT_ACTION_RULE_UUID = "3216defa-ec70-11e5-aa2b-35fbf11cca7b";

    /**
     * LSPDB ID
     */
    public static final String LSPDB = "LSPDB";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * balanced security and connectivity configurations.
     */
    public static final String IPS_BALANCED_SECURITY_AND_CONNECTIVITY = "abba00a0-cf29-425c-9d75-49699aadc898";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * connectivity over security configuration.
     */
    public static final String IPS_CONNECTIVITY_OVER_SECURITY = "abbad193-46bd-4535-ade6-73cc7e76fb7b";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * maximum detection configuration.
     */
    public static final String IPS_MAXIMUM_DETECTION = "d224e29c-6c27-11e0-ac9d-988fc3da9be6";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is  reserved for policy
     * in which no rules are active but all preprocessors are active.
     */
    public static final String IPS_NO_RULES_ACTIVE = "abba416e-3127-11da-9f4c-d463d19aa744";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for the default 
     * Security over Connectivity configuration.
     */
    public static final String IPS_SECURITY_OVER_CONNECTIVITY = "abba9b63-bb10-4729-b901-2e2aa0f4491c";
    
    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for policy
     * in which no rules are active but all inspectors are active.
     */
    public static final String SNORT3_IPS_NO_RULES_ACTIVE = "ba8dc24f-f2a4-53dc-86b3-5252e5682579";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * balanced security and connectivity configurations.
     */
    public static final String SNORT3_IPS_BALANCED_SECURITY_AND_CONNECTIVITY_UUID = "6c66b83c-bc23-55b6-879d-c4d847443503";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * maximum detection configuration.
     */
    public static final String SNORT3_IPS_MAX_DETECTION_UUID = "3c7d3f87-c264-504e-9a16-4a9cd5fc502c";

    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for default
     * connectivity over security configuration.
     */
    public static final String SNORT3_IPS_CONNECTIVITY_OVER_SECURITY_UUID = "4cba6c52-6a07-54cd-a324-5bb7be06a484";

    /**
     * This ID is a fixed ID from the DB, do not change it, this is the default Security
     * over Connectivity configuration.
     */
    public static final String SNORT3_IPS_SECURITY_OVER_CONNECTIVITY_UUID = "0f9e8294-d03d-5b1f-a70c-549ca9213405"; 

    /**
     * This ID is a fixed ID from the DB, do not change it, this is the default balanced security and
     * connectivity configuration for the Network Analysis Policy.
     */
    public static final String SNORT3_NAP_BALANCED_SECURITY_AND_CONNECTIVITY_UUID = "db7dc865-16b5-5eab-8b5a-c85f3a61690b";
    
    /**
     * This ID is a fixed ID from the DB, do not change it, it is reserved for fail safe
     * system profile (Hardware bypass).
     */
    public static final String DEFAULT_HARDWARE_BYPASS_UUID = "2d1a6069-ae0a-11e9-8d9b-a9d27fec99a9";
    
    
    /**
     * Default UUID for the Block Malware All SFR.
     */
    public static final String CFP_BLOCK_MALWARE_ALL = "bf8b32a2-7f47-11e5-b36f-4ad0763818b0";

    /**
     * Default UUID for the Cloud Lookup All SFR.
     */
    public static final String CFP_CLOUD_LOOKUP_ALL = "83a906d8-ebf2-4594-b34d-4f88516e7650";

    /**
     * Default name for the Block Malware All SFR.
     */
    public static final String BLOCK_MALWARE_ALL_NAME = "Block Malware All";

    /**
     * Default name for the Cloud Lookup All SFR.
     */
    public static final String CLOUD_LOOKUP_ALL_NAME = "Malware Cloud Lookup - No Block";

    /**
     * Default UUID for the Block Office Documents PDF Upload Capture Manual Config file file policy.
     */
    public static final String BLOCK_OFFICE_DOCUMENTS_PDF_UUID = "f6def727-09f7-45af-a97f-4d1891881341";

    /**
     * Default name for the Block PDF files file type SFR.
     */
    public static final String BLOCK_FILES_NAME = "Block PDF files";

    /**
     * Default UUID for the Block Office Documents Capture Manual Config file file policy.
     */
    public static final String BLOCK_OFFICE_DOCUMENTS_UUID = "82bf1a45-ff53-4560-98ce-efbc24f98cbb";

    /**
     * Default name for the Block Office Documents PDF Upload Capture Manual Config file File Policy.
     */
    public static final String BLOCK_OFFICE_DOCUMENTS_PDF_NAME = "BlockOfficeDocumentsPDFUpload_BlockMalwareOthers";

    /**
     * Default name for the Block Office Documents Capture Manual Config file File Policy.
     */
    public static final String BLOCK_OFFICE_DOCUMENTS_NAME = "BlockOfficeDocumentsUpload_BlockMalwareOthers";

    /**
     * Default UUID for Identity Rule Object.
     */
    public static final String DEFAULT_IDENTITY_RULE_UUID = "a47ce00a-fe55-11e4-8e99-938c341d3df1";

    /**
     * Default UUID for Intrusion Policy
     */
    public static final String INTRUSION_POLICY_UUID = "000f8587-ddfd-4bfa-ad39-0cf2918ccf11";

    /**
     * UUID used to mark intrusion policy invalid
     */
    public static final String INVALID_INTRUSION_POLICY_UUID = "000f8587-ddfd-4bfa-ad39-0cf2918ccf12";

    /**
     * Default UUID for the inside-outside access rule
     */
    public static final String INSIDE_OUTSIDE_RULE_UUID = "0136ef2f-b570-11e5-ac18-29a4a2c9797d";

    /**
     * Fixed id of the inside-to-inside access rule, the companion of INSIDE_OUTSIDE_RULE_UUID.
     */
    public static final String INSIDE_INSIDE_RULE_UUID = "5e06c2c0-4eaa-11e6-beb8-9e71128cae77";

    /**
     * Default UUID placeholder for outside network Object; used to populate empty
     * parentForeignKey,position, parentField pointing to an outside network;
     */
    public static final String OUTSIDE_NETWORK_UUID = "default";

    /**
     * Default UUID for Global Virtual Router Object
     */
    public static final String GLOBAL_VRF_UUID = "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6";

    /**
     * Default Name for Global Virtual Router Object
     */
    public static final String GLOBAL_VRF_NAME = "Global";

    /**
     * Default Description for Global Virtual Router Object
     */
    public static final String GLOBAL_VRF_DESCP = "This is a Global Virtual Router";

    /**
     * Default UUID for VPN Group Policy Object
     */
    public static final String DEFAULT_GROUP_POLICY_UUID = "e5600858-d11e-11e8-8c02-a35f8ff4c420";

    /**
     * Default Name for VPN Group Policy Object
     */
    public static final String DEFAULT_GROUP_POLICY_NAME = "DfltGrpPolicy";

    /**
     * Default UUIDs for IKEV1 Policy objects
     */
    public static final String[] IKEV1_POLICY_UUIDS = {
            "a9b5fd78-18f1-11e6-a2fb-dd7d53bd3364",
            "a9d3e5ba-18f1-11e6-a2fb-f90a2b52e881",
            "a9faa7a0-18f1-11e6-a2fb-39f5bbc69a42",
            "aa061952-18f1-11e6-a2fb-39b035490afe",
            "08ccdc6e-ae9a-11e8-88b8-5f26ed485972",
            "08cd037f-ae9a-11e8-88b8-51b9c84c6288", };

    /**
     * Default UUIDs for IKEV1 Proposal Objects
     */
    public static final String[] IKEV1_PROPOSAL_UUIDS = { 
            "aa6acea2-18f1-11e6-a2fb-59aa2385cdca",
            "aa5f0ed0-18f1-11e6-a2fb-999a685b2162",
            "aa744486-18f1-11e6-a2fb-573484dae41a",
            "aa85f7ce-18f1-11e6-a2fb-85b03ea5e9d8", };

    /**
     * Default UUIDs for IKEV2 Policy Objects
     */
    public static final String[] IKEV2_POLICY_UUIDS = { 
            "aa425f0a-18f1-11e6-a2fb-8fd9c7ee3934",
            "aa48eebc-18f1-11e6-a2fb-cd18cd7eeb3f",
            "aa4f575e-18f1-11e6-a2fb-21be521af25c", };

    /**
     * Default UUIDs for IKEV2 Proposal Objects
     */
    public static final String[] IKEV2_PROPOSAL_UUIDS = { 
            "aaa65114-18f1-11e6-a2fb-99d8fde2236f",
            "aa9b2d82-18f1-11e6-a2fb-cfb0ee14ac28",
            "61a558cf-22c0-11e6-8519-abdacfca382b" };

    /**
     * The rule Id for default access Rule.
     */
    public static final long DEFAULT_ACCESS_RULE_ID = 268435457L;
    
    /**
     * The rule Id for access policy default action rule
     */
    public static final long ACCESS_POLICY_DEFAULT_ACTION_RULE_ID = 1;

    /**
     * Default Name for AccessPolicy Object
     */
    public static final String ACCESS_CONTROL_POLICY_NAME = "NGFW-Access-Policy";

    /**
     * Default Name for AMP Cloud Config Object
     */
    public static final String AMP_CLOUD_CONFIG_NAME = "NGFW-AMP-Cloud-Config";

    /**
     * Default Name for Before Auto Manual NAT Policy Object
     */
    public static final String BEFORE_AUTO_MANUAL_NAT_POLICY_NAME = "NGFW-Before-Auto-NAT-Policy";

    /**
     * Default Name for After Auto Manual NAT Policy Object
     */
    public static final String AFTER_AUTO_MANUAL_NAT_POLICY_NAME = "NGFW-After-Auto-NAT-Policy";

    /**
     * Default Name for Auto NAT Policy Object
     */
    public static final String AUTO_NAT_POLICY_NAME = "NGFW-Auto-NAT-Policy";

    /**
     * Default Name for File Policy Configuration Object
     */
    public static final String File_POLICY_CONFIGURATIONS_NAME = "NGFW-File-Policy-Configurations";

    /**
     * Default uuid for Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_POLICY_UUID = "3fbf2904-290f-11e7-a508-59e41e77fd26";

    /**
     * Default name for Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_POLICY_NAME = "NGFW-Default-Security-Intelligence-Policy";

    /**
     * Default uuid for default Network Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_UUID = "7f9228c9-3678-11e7-a2d7-f33c933cac39";

    /**
     * Default name for default Network Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_NAME = "NGFW-Default-Security-Intelligence-Network-Policy";

    /**
     * Default uuid for default URL Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_UUID = "b025ec40-3678-11e7-b89c-812cd95b7184";

    /**
     * Default name for default URL Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_NAME = "NGFW-Default-Security-Intelligence-URL-Policy";

    /**
     * Default uuid for default DNS Security Intelligence Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_DNS_POLICY_UUID = "dc906e6e-69ed-11e4-82ce-87dc73eef419";
    /**
     * Display names of the two global DNS Security Intelligence rules in the default DNS policy.
     */
    public static final String GLOBAL_WHITELIST_SECURITY_INTELLIGENCE_DNS_RULE_NAME = "Global Do Not Block Rule";
    public static final String GLOBAL_BLACKLIST_SECURITY_INTELLIGENCE_DNS_RULE_NAME = "Global Blacklist Rule";

    /**
     * Fixed ids and names of the network groups used by the global DNS rules above. Each id pairs
     * with the name on the line that follows it.
     */
    public static final String GLOBAL_DNS_WHITELIST_ID = "663da2e4-32f4-44d2-ad1f-8d6182720d32";
    public static final String GLOBAL_DNS_WHITELIST_NAME = "Global-Do-Not-Block-Group";
    public static final String GLOBAL_DNS_BLACKLIST_ID = "ded9848d-3580-4ca1-9d3c-04113549f129";
    public static final String GLOBAL_DNS_BLACKLIST_NAME = "Global-Blacklist-Group";

    /**
     *  Scheduled task to keep the SI sources up to date.
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_FEED_SCHEDULE_UUID = "e1cb944a-4031-11e7-bc7d-bd3ccc89f144";

    /**
     * Default Name for DNS Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_DNS_POLICY_NAME = "NGFW-Default-Security-Intelligence-DNS-Policy";

    /**
     * Default Description for DNS Policy Object
     */
    public static final String DEFAULT_SECURITY_INTELLIGENCE_DNS_POLICY_DESCRIPTION = "Default DNS Policy with Global Blacklist and Global Whitelist";
    
    /**
     * Default UUID values
     */
    private static final Set<String> DEFAULT_UUIDS = new HashSet<String>(18);

    /**
     * Runs once at class load. Java initializes static fields in textual order, so every constant
     * and array read here is already set; moving this block above any of them would add nulls to
     * the set.
     */
    static
    {
        // Only the ids added in this block count as default for isDefaultUuid. Other fixed ids in
        // this class, such as the Snort 3 policies, the DNS policy and the certificate groups, are
        // not listed and return false.
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_DEPLOYMENT_INFO_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.ACCESS_CONTROL_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.BEFORE_AUTO_NAT_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.AFTER_AUTO_NAT_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.OBJECT_NAT_RULE_CONTAINER_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_IDENTITY_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_SECURITY_INTELLIGENCE_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_SECURITY_INTELLIGENCE_NETWORK_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_SECURITY_INTELLIGENCE_URL_POLICY_UUID);
        DEFAULT_UUIDS.add(DefaultEntityInfo.IPS_BALANCED_SECURITY_AND_CONNECTIVITY);
        DEFAULT_UUIDS.add(DefaultEntityInfo.IPS_CONNECTIVITY_OVER_SECURITY);
        DEFAULT_UUIDS.add(DefaultEntityInfo.IPS_MAXIMUM_DETECTION);
        DEFAULT_UUIDS.add(DefaultEntityInfo.IPS_NO_RULES_ACTIVE);
        DEFAULT_UUIDS.add(DefaultEntityInfo.IPS_SECURITY_OVER_CONNECTIVITY);
        DEFAULT_UUIDS.add(DefaultEntityInfo.CFP_BLOCK_MALWARE_ALL);
        DEFAULT_UUIDS.add(DefaultEntityInfo.CFP_CLOUD_LOOKUP_ALL);
        // Every element of each IKE array is added, so a new entry appended to one of those arrays
        // becomes a default id with no change here.
        DEFAULT_UUIDS.addAll(Arrays.asList(DefaultEntityInfo.IKEV1_POLICY_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(DefaultEntityInfo.IKEV2_POLICY_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(DefaultEntityInfo.IKEV1_PROPOSAL_UUIDS));
        DEFAULT_UUIDS.addAll(Arrays.asList(DefaultEntityInfo.IKEV2_PROPOSAL_UUIDS));
        DEFAULT_UUIDS.add(DefaultEntityInfo.DEFAULT_GROUP_POLICY_UUID);
    }
    /**
     * @param uuid
     * @return True if the passed uuid is one of the default uuids
     */
    public static boolean isDefaultUuid(String uuid)
    {
        // Matches the exact string, so case and spacing must equal the constant. A null argument
        // returns false, because HashSet accepts a null lookup. The initial capacity of 18 is only
        // a sizing hint; the set grows to hold every id added above.
        return DEFAULT_UUIDS.contains(uuid);
    }

    /**
     * Default System NTP Server
     */
    public static final String PRIMARY_NTP_SERVER = "0.sourcefire.pool.ntp.org";
    /**
     * Second and third NTP servers, used after PRIMARY_NTP_SERVER and following the same numbered
     * pool pattern.
     */
    public static final String SECONDARY_NTP_SERVER = "1.sourcefire.pool.ntp.org";
    public static final String TERTIARY_NTP_SERVER = "2.sourcefire.pool.ntp.org";

    /**
     * Constants for the Default Identity Policy
     */
    public static final String DEFAULT_IDENTITY_POLICY_NAME = "NGFW-Default-Identity-Policy";
    /**
     * Name and rule id of the default identity rule. The id has the same value as
     * DEFAULT_ACCESS_RULE_ID, but the two are separate constants and can change independently.
     */
    public static final String DEFAULT_IDENTITY_RULE_NAME = "NGFW-Default-Rule-No-Auth";
    public static final long DEFAULT_IDENTITY_RULE_ID = 268435457L;

    /**
     * Default Name for Special Identities Realm Object
     */
    public static final String SPECIAL_IDENTITIES_REALM_NAME = "Special-Identities-Realm";

    /**
     * Default parent for Object
     */
    public static final String DEFAULT_PARENT_UUID = "default";

    /**
     * Mask shown in place of sensitive field values.
     */
    public static final String DISPLAY_MASK_FOR_SENSITIVE_FIELD = "*********";

    /**
     * Reserved id 3 for local realm;
     */
    public static final int DEFAULT_REALM_ID = 3;
    /**
     * Realm id 0, kept apart from DEFAULT_REALM_ID (3) and LOCAL_REALM_ID.
     */
    public static final int DEFAULT_SPECIAL_REALM_ID = 0;

    /**
     * Constants for the Network Object
     */
    public static final String ANY_IPV4_VALUE = "0.0.0.0/0";
    /**
     * The prefix length of zero matches every IPv6 address, the counterpart of ANY_IPV4_VALUE. The
     * two names label these any-address network objects.
     */
    public static final String ANY_IPV6_VALUE = "::/0";
    public static final String ANY_IPV4_NAME = "any-ipv4";
    public static final String ANY_IPV6_NAME = "any-ipv6";

    /**
     * Constants for the Default SSL Policy
     */
    public static final String DEFAULT_SSL_POLICY_NAME = "NGFW-Default-SSL-Policy";
    /**
     * Fixed id of the default action rule in the default SSL policy.
     */
    public static final String SSL_POLICY_DEFAULT_ACTION_RULE_UUID = "c3751ce1-d8f8-11e6-a1b7-91f07964d342";

    /**
     * Default External Certificate Info
     */
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_NAME = "NGFW-Default-Certificate";
    /**
     * Name, id and description of the default trusted CA certificate group. "GOUP" is part of the
     * constant names as they stand.
     */
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_GOUP_NAME = "Cisco-Trusted-Authorities";
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_GROUP_UUID = "49adf398-c01d-11e6-be59-51eddb69b996";
    public static final String DEFAULT_EXTERNAL_CA_CERTIFICATE_GOUP_DESC = "Default Cisco Trusted CA Certificates";

    /**
     * Name, id and description of the trusted CA group used for dynamic DNS.
     */
    public static final String DEFAULT_DYNAMIC_DNS_EXTERNAL_CA_CERTIFICATE_GROUP_NAME = "Dynamic-DNS-Trusted-CA-Group";
    public static final String DEFAULT_DYNAMIC_DNS_EXTERNAL_CA_CERTIFICATE_GROUP_UUID = "62fc9adf-f6a5-11ea-a0ff-675b7219f4c0";
    public static final String DEFAULT_DYNAMIC_DNS_EXTERNAL_CA_CERTIFICATE_GROUP_DESC = "Dynamic DNS Trusted CA Certificates";

    /**
     * Pending user id 9999995
     */
    public static final int PENDING_USER_ID = 9999995;

    /**
     * Default Internal CA Certificate Info
     */
    public static final String DEFAULT_INTERNAL_CA_CERTIFICATE_UUID = "b60f40b1-de7d-11e6-95cc-8df03525963b";
    /**
     * Display name of the internal CA certificate identified by
     * DEFAULT_INTERNAL_CA_CERTIFICATE_UUID.
     */
    public static final String DEFAULT_INTERNAL_CA_CERTIFICATE_NAME = "NGFW-Default-InternalCA";

    /**
     * Fixed user names for the default admin and the external admin, together with the attribute
     * key name CISCO_AVP_KEY.
     */
    public static final String DEFAULT_ADMIN_NAME = "admin";
    public static final String EXTERNAL_ADMIN_NAME = "ext_admin";
    public static final String CISCO_AVP_KEY = "Cisco-AVPair";

    /**
     * Default Local Identity Source UUID
     */
    public static final String LOCAL_IDENTITY_SOURCE_UUID = "e3e74c32-3c03-11e8-983b-95c21a1b6da9";

    /**
     * Local Realm Id
     */
    public static final Integer LOCAL_REALM_ID = 9999999;
    /**
     * Display name of the local identity source identified by LOCAL_IDENTITY_SOURCE_UUID.
     */
    public static final String LOCAL_IDENTITY_SOURCE_NAME = "LocalIdentitySource";

    /**
     * Fixed ids and names of the AAA settings, one for HTTPS management and one for SSH.
     */
    public static final String AAA_SETTING_HTTPS_UUID = "00000003-0000-0000-0000-000000000007";
    public static final String AAA_SETTING_SSH_UUID = "00000003-0000-0000-0000-000000000008";
    public static final String AAA_SETTING_HTTPS_NAME = "HTTPS";
    public static final String AAA_SETTING_SSH_NAME = "SSH";

    /**
     * The all-zero IPv4 address held as a string value.
     */
    public static final String NAS_IP = "0.0.0.0";

    /**
     * Fixed ids of the three built-in user roles. They differ only in the final digit.
     */
    public static final String USER_ROLE_ADMIN_UUID = "00000011-0000-0000-0000-000000000011";
    public static final String USER_ROLE_READ_WRITE_UUID = "00000011-0000-0000-0000-000000000012";
    public static final String USER_ROLE_READ_UUID = "00000011-0000-0000-0000-000000000013";

    /**
     * Default Name for StaticRouteEntryContainer Object
     */
    public static final String DEFAULT_STATIC_ROUTE_ENTRY_CONTAINER_NAME = "Static-Route-Entry-Container";

    /**
     * Default Name for ConnectivitySettings Object
     */
    public static final String DEFAULT_CONNECTIVITY_SETTING_NAME = "Connectivity-Setting";

    /**
     * Default Name for WebServerCertificateAssignment Object
     */
    public static final String DEFAULT_WEB_UI_CERTIFICATE_NAME = "Web-UI-Certificate";

    /**
     * Default Name for DHCP Server Container Object
     */
    public static final String DEFAULT_DHCP_SERVER_CONTAINER_NAME = "DHCP-Server-Container";

    /**
     * Default Name for Device Logging Settings Object
     */
    public static final String DEFAULT_DEVICE_LOG_SETTINGS_NAME = "Device-Log-Settings";

    /**
     * Default Name for Intrusion Settings Object
     */
    public static final String DEFAULT_INTRUSION_SETTINGS_NAME = "Intrusion-Settings";

    /**
     * Default Name for PTP Settings Object
     */
    public static final String DEFAULT_PTP_SETTINGS_NAME = "PTP";

    /**
     * Default UUID for IDG's UmbrellaDnsServerGroupIdInfo Object
     */
    public static final String UMBRELLA_DNS_SERVER_GROUP_ID_INFO_UUID = "00000012-0000-0000-0000-000000000001";

    /**
     * Default UUID for IDG's DataDNSSettingsIdGenerationInfo object
     */
    public static final String DEFAULT_DATA_DNS_SETTINGS_ID_INFO_UUID = "00000013-0000-0000-0000-000000000001";

    /**
     * Default UUID for IDG's DeviceDNSSettingsIdGenerationInfo object
     */
    public static final String DEFAULT_DEVICE_DNS_SETTINGS_ID_INFO_UUID = "00000014-0000-0000-0000-000000000001";

    /**
     * Default Name for DNS Server Group object
     * */
    public static final String DEFAULT_DNS_SERVER_GROUP_NAME ="DefaultDNS";

    /**
     * Default High Availability configuration UUID for HA OBJECT.
     */
    public static final String DEFAULT_HA_CONFIGURATION_UUID = "76ha83ga-c872-11f2-8be8-8e45bb1943c0";

    /**
     * Default High Availability configuration UUID for FailoverCriteria OBJECT.
     */
    public static final String DEFAULT_HA_FAILOVERCRITERIA_UUID = "c3751de1-d7f7-11e6-a1b7-91f07978d342";

    /**
     * Default Name for DataDNSSettings object
     */
    public static final String DEFAULT_DATA_DNS_SETTINGS_NAME="DataDNSSettings";
    
    /**
     * Default Name for DeviceDNSSettings object
     */
    public static final String DEFAULT_DEVICE_DNS_SETTINGS_NAME="DeviceDNSSettings";
    

    /**
     * Name of the predefined DNS server group whose addresses are listed below.
     */
    public static final String UMBRELLA_DNS_SERVER_GROUP_NAME = "CiscoUmbrellaDNSServerGroup";

    /**
     * Name for the custom DNS Server Group
     */
    public static final String CUSTOM_DNS_SERVER_GROUP_NAME = "CustomDNSServerGroup";

    /**
     * Addresses of the predefined DNS server group: two IPv4 servers and one IPv6 server.
     */
    public static final String UMBRELLA_DNS_IPV4_SERVER_1 = "208.67.222.222";
    public static final String UMBRELLA_DNS_IPV4_SERVER_2 = "208.67.220.220";
    public static final String UMBRELLA_DNS_IPV6_SERVER_1 = "2620:119:35::35";

    /**
     * Defines auto-deploy names 
     */
    public static final String AUTO_DEPLOY_NAME_EZ_SETUP_1 = "Device Setup Automatic Deployment";
    /**
     * Names attached to automatic deployments, one for each trigger. The Snort toggle name ends
     * with a space, so string comparisons against it must include that space.
     */
    public static final String AUTO_DEPLOY_NAME_EZ_SETUP_2 = "Device Setup Automatic Deployment (Final Step)";
    public static final String AUTO_DEPLOY_NAME_VDB_SRU = "Automatic Deployment (VDB/Rule Update)";
    public static final String AUTO_DEPLOY_NAME_RESTORE = "Automatic Deployment after Restore";
    public static final String AUTO_DEPLOY_NAME_SNORT_VERSION_TOGGLE = "Automatic Deployment - Snort version toggle ";

    /**
     * web analytics setting default uuid
     */
    public static final String DEFAULT_WEB_ANALYTICS_SETTING_UUID = "00000004-0000-0000-0000-000000000001";

    /**
     * device default SSL setting name and uuid, should have only one default.
     */
    public static final String DEFAULT_DATA_SSL_CIPHER_SETTINGS_NAME = "DefaultDataSSLCipherSetting";
    /**
     * Fixed id of the single default data SSL cipher setting named on the line above.
     */
    public static final String DEFAULT_DATA_SSL_CIPHER_SETTINGS_UUID = "00000015-0000-0000-0000-000000000001";

    /**
     * device list of supported ssl ciphers by agent
     */
    public static final String CISCO_DEFAULT_SSL_CIPHER_NAME    = "DefaultSSLCipher";
    /**
     * Names and fixed ids of the two predefined SSL cipher entries.
     */
    public static final String CISCO_DEFAULT_SSL_CIPHER_UUID    = "00000016-0000-0000-0000-000000000001";
    public static final String CISCO_RECOMMENDED_SSL_CIPHER_NAME= "CiscoRecommendedCipher";
    public static final String CISCO_RECOMMENDED_SSL_CIPHER_UUID= "00000017-0000-0000-0000-000000000001";

    /**
     * Fixed id string.
     */
    public static final String SF_AUTHORITY = "63e0799a-9aeb-11d9-90c8-000d56c722b0";

    /**
     * Label text for the two default cipher settings, one without 3DES or higher cipher support
     * and one with it.
     */
    public static final String WITHOUT_DES_STRING = "Default setting without 3des or higher cipher support:";
    public static final String WITH_DES_STRING = "Default setting with 3des or higher cipher support:";

    /**
     * Names used for the full-text search index, its indexed field, the query keyword and the name
     * filter parameter.
     */
    public static final String FTS_INDEX_NAME = "ftsIndex";
    public static final String INDEX_FIELD = "indexString";
    public static final String FTS_KEYWORD = "fts";
    public static final String FILTER_NAME_PARAMETER = "name";

    /**
     * AMP cloud connection registration entity Id
     */
    public static final String AMP_CLOUD_CONNECTION_REGISTER_UUID = "00000006-0000-0000-0000-000000000001";
    /**
     * Display name of the registration entity identified by AMP_CLOUD_CONNECTION_REGISTER_UUID.
     */
    public static final String AMP_CLOUD_CONNECTION_REGISTER_NAME = "AMP Cloud Connection";
    /**
     * Fixed ids of the file policy Snort restart counter and the stored file download entity.
     */
    public static final String FILEPOLICY_SNORT_RESTART_COUNTER_UUID = "00000007-0000-0000-0000-000000000001";
    public static final String STORED_FILE_DOWNLOAD_UUID = "00000006-0000-0000-0000-000000000002";

    /**
     *  Archive name for the SHA list of stored files.
     */
    public static final String STORED_SHA_FILE_ARCHIVE_NAME = "StoredSHAList.tgz";

    /**
     * Fixed ids of the file policy clean list, the detection list and the access policy references
     * info.
     */
    public static final String FILEPOLICY_CLEANLIST_UUID = "00000008-0000-0000-0000-000000000001";
    public static final String FILEPOLICY_DETECTIONLIST_UUID = "00000009-0000-0000-0000-000000000001";
    /**
     * This id has one more digit in its first group than the other ids here, so it has to be
     * compared exactly as written.
     */
    public static final String ACCESS_POLICY_REFERENCES_INFO = "000000010-0000-0000-0000-000000000001";
    /**
     * Separator placed between the parts of a file list file name.
     */
    public static final String FILE_LIST_FILE_NAME_SEPERATOR = "_";

    /**
     * Defines default cloud service setting Entity IDs
     */
    public static final String CLOUD_EVENTS_DEFAULT_UUID = "00000010-0000-0000-0000-000000000010";
    /**
     * Fixed ids of the second and third cloud service settings. They follow
     * CLOUD_EVENTS_DEFAULT_UUID and differ only in the last digits.
     */
    public static final String DEFENSE_ORCHESTRATOR_DEFAULT_UUID = "00000010-0000-0000-0000-000000000011";
    public static final String SUCCESS_NETWORK_DEFAULT_UUID = "00000010-0000-0000-0000-000000000012";

    /**
     * Defines FTS SQLite query name 
     */
    public static final String FTS_SQLITE_QUERY = "ftsSqliteQuery";

    /**
     * Defines default MTU value
     */
    public static final int MTU_DEFAULT = 1500;

    /**
     * Defines the Https data interfaces ID.
     */
    public static final String DATA_INTF_HTTPS_PORT_UUID = "00000004-0000-0000-0000-000000000014";

    /**
     * Name of the Data Interface Https ( or Web Server ) managed on devices - not to be confused
     * with device Web Service Manager 
     */
    public static final String DATA_INTF_HTTPS_NAME = "DataInterfacesHttpsAccess";

    /**
     * Default Https port number.
     */
    public static final int DEFAULT_HTTPS_PORT = 443;
    
    /**
     * Default SMART_AGENT_CONNECTION UUID;
     */
    public static final String DEFAULT_SMART_AGENT_CONNECTION_UUID = "0a3076fd-9b32-933d-f080-3ede13989f2c";

}
