/*
 * Rewrites AnyConnect profile JSON exported by older software versions into the current connection
 * profile shape during import. transformTree applies two version gates: exports below 6.3.0 get
 * the realmServer rename, and exports below 6.4.0 go through a full in-place restructure. That
 * restructure mutates one ObjectNode in a fixed order, hands the removed insideNetworks to the
 * group policy handler, and builds and persists a new RaVpn entity (plus a default group policy)
 * before delegating to the parent handler. updateJson rewrites the type tag, and
 * getModelClassOfTransformedTree reports RaVpnConnectionProfile for the same version range. Every
 * version test is a string prefix match.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportSanitizer;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CertificateUserNameSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.SecondaryAuthenticationSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Transforms AnyconnectProfile entities exported from versions below 6.4.0 into
 * RaVpnConnectionProfile entities.
 *
 * Group policy related fields are moved to RaVpnGroupPolicy, the local address pools
 * become arrays, the certificate username fields are nested into
 * certificateUsernameSettings, and the gateway related fields (serverCertificate,
 * clientCACertificates, outsideInterface, outsideFqdn, exemptNatRule, insideInterfaces,
 * insideNetworks) are moved into the vpnGatewaySettings of a newly created RaVpn entity,
 * which is saved in DB together with the group policies and AnyConnect packages.
 */

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("RaVpnConnectionProfileHandler")
public class RaVpnConnectionProfileHandler extends ConfigEntityHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnConnectionProfileHandler.class);

	/**
	 * Exports below 6.3.0 carry this key, which transformTree renames to
	 * authenticationIdentitySource.
	 */
	private static final String REALM_SERVER = "realmServer";
	private static final String AUTHENTICATION_IDENTITY_SOURCE = "authenticationIdentitySource";
	/**
	 * Compared case-insensitively against the type tag in updateJson; the following constant is
	 * the tag written in its place.
	 */
	private static final String ANY_CONNECT_PROFILE = "anyconnectprofile";
	private static final String RAVPN_CONNECTION_PROFILE = "ravpnconnectionprofile";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String VERSION = "version";
	private static final String IPV4_LOCAL_ADDRESS_POOL = "ipv4LocalAddressPool";
	private static final String IPV6_LOCAL_ADDRESS_POOL = "ipv6LocalAddressPool";
	private static final String GROUP_POLICY = "groupPolicy";
	private static final String DEFAULT_GROUP_POLICY = "defaultGroupPolicy";
	private static final String CERTIFICATE_USERNAME_SETTINGS = "certificateUsernameSettings";
	private static final String SECONDARY_AUTHENTICATION_SETTINGS = "secondaryAuthenticationSettings";
	private static final String USERNAME_FROM_CERTIFICATE = "usernameFromCertificate";
	private static final String USERNAME_PRIMARY_FIELD = "usernamePrimaryField";
	private static final String USERNAME_SECONDARY_FIELD = "usernameSecondaryField";
	private static final String PREFILL_USERNAME_FROM_CERTIFICATE = "prefillUsernameFromCertificate";
	private static final String DISABLE_PREFILLED_USERNAME_EDIT = "disablePrefilledUsernameEdit";
	/**
	 * Parsed anew on each use, so every nested settings object starts as a fresh node holding only
	 * its type tag.
	 */
	private static final String CERTIFICATE_USERNAME_SETTINGS_JSON = "{\"type\":\"certificateusernamesettings\"}";
	private static final String SERVER_CERTIFICATE = "serverCertificate";
	private static final String CLIENT_CA_CERTIFICATES = "clientCACertificates";
	private static final String OUTSIDE_INTERFACE = "outsideInterface";
	private static final String OUTSIDE_FQDN = "outsideFqdn";
	private static final String INSIDE_INTERFACES = "insideInterfaces";
	private static final String INSIDE_NETWORKS = "insideNetworks";
	private static final String EXEMPT_NAT_RULE = "exemptNatRule";
	/**
	 * Username field values equal to this misspelled text are replaced with the next constant
	 * before the fields are nested.
	 */
	private static final String WRONGLY_SPELLED_COMMON_NAME = "CN_COMMMON_NAME";
	private static final String CORRECTLY_SPELLED_COMMON_NAME = "CN_COMMON_NAME";
	private static final String AUTH_METHOD = "authMethod";
	/**
	 * An authMethod holding this value is rewritten to the value below; other values are kept.
	 */
	private static final String AAA_AND_CLIENT_CERTIFICATE = "AAA_AND_CLIENT_CERTIFICATE";
	private static final String CLIENT_CERTIFICATE_AND_AAA = "CLIENT_CERTIFICATE_AND_AAA";
	/**
	 * Seed for the gateway settings tree that extractVpnGatewaySettings fills and then
	 * deserializes.
	 */
	private static final String VPN_GATEWAY_SETTINGS_JSON = "{\"type\":\"vpngatewaysettings\"}";
	private static final String GROUP_ALIAS = "groupAlias";

	/**
	 * Registers the newly built RaVpn with the import context before it is created.
	 */
	@Autowired
	IdEntityImportSanitizer idEntityImportSanitizer;
	/**
	 * Receives the group policy fields taken out of the profile, along with the removed
	 * insideNetworks.
	 */
	@Autowired
	RaVpnGroupPolicyHandler ravpnGroupPolicyHandler;
	/**
	 * Used to read and create entities within the same import, always with the caller's
	 * ImporterParam.
	 */
	@Autowired
	private ConfigurationEntityRepository configurationEntityRepository;

	/**
	 * Both gates can apply. A 6.2.x export gets the rename and then the full restructure, a 6.3.0
	 * export only gets the restructure, and any other version goes straight to the parent. The
	 * cast assumes the profile JSON is an object node.
	 */
	@Override
	public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
			JsonNode anyConnectProfileJson, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
			IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

		// Runs before the restructure, so later steps and the parent see
		// authenticationIdentitySource rather than realmServer.
		if(isBelow630Version(originalSwVersion)) {
			renameAttributeInJsonNode(anyConnectProfileJson, REALM_SERVER,
					AUTHENTICATION_IDENTITY_SOURCE);
		}

		if(isBelow640Version(originalSwVersion)) {
			return transformAnyConnectProfileJsonToRaVpnConnectionProfileJson(entityClass, objectMapper,
					(ObjectNode) anyConnectProfileJson, originalSwVersion,
					handlersMap, context, param);
		}

		return super.transformTree(entityClass, objectMapper, anyConnectProfileJson, originalSwVersion, handlersMap,
				context, param);
	}

	/**
	 * Order matters here. insideNetworks is taken out once so that the group policy handler and
	 * the gateway settings both get the same node. groupPolicy is read before it is renamed, and
	 * the common-name spelling is fixed while the username fields are still top level, before they
	 * are nested.
	 */
	private <T extends Entity> JsonNode transformAnyConnectProfileJsonToRaVpnConnectionProfileJson(
			Class<T> entityClass, ObjectMapper objectMapper, ObjectNode anyConnectProfileJson,
			String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
			ImporterParam param) throws NGFWApplicationException {

		// For example, an ipv4LocalAddressPool object {…} becomes [{…}], while a missing or
		// JSON-null pool becomes [].
		transformToArray(anyConnectProfileJson, objectMapper, IPV4_LOCAL_ADDRESS_POOL);
		transformToArray(anyConnectProfileJson, objectMapper, IPV6_LOCAL_ADDRESS_POOL);

		// insideNetworks is removed from the profile and handed to the group policy and gateway settings
		JsonNode insideNetworks = anyConnectProfileJson.remove(INSIDE_NETWORKS);

		// Call RaVpnGroupPolicyHandler for move attributes
		LOGGER.info("Moving AnyconnectProfile fields to RaVpnGroupPolicy");
		// Reads groupPolicy under its old name, so it must run before the rename to
		// defaultGroupPolicy further down.
		ravpnGroupPolicyHandler.updateGroupPolicyAttributesFromAnyConnectProfileJson(context,
				anyConnectProfileJson.get(GROUP_POLICY), anyConnectProfileJson, param, insideNetworks);

		// Sets authMethod to CLIENT_CERTIFICATE_AND_AAA when it currently holds
		// AAA_AND_CLIENT_CERTIFICATE; any other value is left unchanged.
		renameAuthMethodEnumValue(anyConnectProfileJson);

		renameAttributeInJsonNode(anyConnectProfileJson, GROUP_POLICY, DEFAULT_GROUP_POLICY);

		// Must precede the nesting step, because it looks up usernamePrimaryField and
		// usernameSecondaryField on the profile itself.
		correctCommonNameSpellingOfCertificateFieldEnum(anyConnectProfileJson);
		moveCertificateUserNameRelatedFieldsToNestedEntity(anyConnectProfileJson, objectMapper);

		// Move the gateway related fields into a new RaVpn entity and save it in DB
		prepareAndSaveRaVpnModel(anyConnectProfileJson, objectMapper, param, insideNetworks, context);

		// Requires a name on the profile: if it is absent, get returns null and asText throws.
		addGroupAliasField(anyConnectProfileJson, objectMapper);
		// Replaces any existing secondaryAuthenticationSettings on the profile with model
		// defaults.
		addDefaultValuesForSecondaryAuthenticationSettings(anyConnectProfileJson, objectMapper);

		// By now the profile no longer holds the gateway, username and inside network fields, so
		// the parent only sees the reshaped JSON.
		return super.transformTree(entityClass, objectMapper, anyConnectProfileJson, originalSwVersion,
				handlersMap, context, param);
	}

	/**
	 * Built from freshly constructed model objects rather than profile data, then serialized with
	 * the same mapper used for the rest of the tree.
	 */
	private void addDefaultValuesForSecondaryAuthenticationSettings(ObjectNode anyConnectProfileJson,
			ObjectMapper objectMapper) {
		SecondaryAuthenticationSettings defaultSecondaryAuthenticationSettings = new SecondaryAuthenticationSettings();
		defaultSecondaryAuthenticationSettings.setCertificateUsernameSettings(new CertificateUserNameSettings());

		anyConnectProfileJson.set(SECONDARY_AUTHENTICATION_SETTINGS,
				objectMapper.valueToTree(defaultSecondaryAuthenticationSettings));
	}
	private void renameAuthMethodEnumValue(ObjectNode anyConnectProfile) {
		JsonNode authMethodNode = anyConnectProfile.get(AUTH_METHOD);
		// Only an exact text match is rewritten; textValue returns null for non-text nodes, so
		// those are never changed.
		if ((authMethodNode != null) && AAA_AND_CLIENT_CERTIFICATE.equals(authMethodNode.textValue())) {
			anyConnectProfile.set(AUTH_METHOD, TextNode.valueOf(CLIENT_CERTIFICATE_AND_AAA));
		}
	}
	/**
	 * Adds a groupAlias array holding the profile name.
	 *
	 * @param anyConnectProfile ObjectNode for AnyconnectProfile.
	 * @param objectMapper
	 */
	private void addGroupAliasField(ObjectNode anyConnectProfile, ObjectMapper objectMapper) {
		// The alias list always has exactly one entry, the profile's name as text.
		ArrayNode array = objectMapper.createArrayNode();
		array.add(anyConnectProfile.get(NAME).asText());
		anyConnectProfile.set(GROUP_ALIAS, array);
	}
	/**
	 * Persists a new RaVpn as a side effect, so every call creates one entity with a random UUID.
	 * It also removes the gateway fields from the profile JSON it is given.
	 */
	private void prepareAndSaveRaVpnModel(JsonNode anyConnectProfileJson, ObjectMapper objectMapper, ImporterParam param,
			JsonNode insideNetworks, IdEntityImportContext importContext) throws NGFWApplicationException {

		VpnGatewaySettings vpnGatewaySettings = extractVpnGatewaySettings(anyConnectProfileJson, objectMapper,
				insideNetworks);

		RaVpn ravpn = new RaVpn();
		ravpn.setName(ravpn.getName());
		ravpn.setVpnGatewaySettings(vpnGatewaySettings);

		// Inserted before the group policies are read, so the default policy is included in the
		// RaVpn's set.
		insertDefaultGroupPolicyInDB(param);

		ravpn.setGroupPolicies(getGroupPoliciesFromDb(param));

		// Packages are only present if they were imported earlier; when they are absent the RaVpn
		// gets no package files.
		AnyConnectPackages anyConnectPackages = getAnyConnectPackagesFromDb(param);
		if (anyConnectPackages != null) {
			LOGGER.info("AnyconnectPackages are persent in DB.");
			ravpn.setAnyconnectPackageFiles(anyConnectPackages.getPackageFiles());
		} else {
			LOGGER.info("AnyconnectPackages are not persent in DB or AnyconnectPackageHandler is not executed yet.");
		}
		// A fresh random UUID, so each transformed profile yields a distinct RaVpn.
		ravpn.setUuid(UUID.randomUUID().toString());

		try {
			// An IllegalAccessException is only logged, and the create below runs either way.
			idEntityImportSanitizer.sanitizeForImport(ravpn, importContext, false);
		} catch (IllegalAccessException e) {
			// adding ravpn object to the import context failed
			LOGGER.error("sanitization of ravpn object failed, possible node id collisions and label issues later on");
		}

		LOGGER.info("Creating RaVpn in DB.");
		configurationEntityRepository.create(RaVpn.class, ravpn, param);
	}

	/**
	 * Checks for the default policy by a fixed UUID, so repeated imports within the same param
	 * create it at most once.
	 */
	private void insertDefaultGroupPolicyInDB(ImporterParam param) {
		final String uuid = "e5600858-d11e-11e8-8c02-a35f8ff4c420";

		// Create the default group policy only if it is not in DB yet
		boolean defaultGroupDoesntExist = configurationEntityRepository.getObjectByUuid(
				RaVpnGroupPolicy.class, uuid, param) == null;

		if (defaultGroupDoesntExist) {
			RaVpnGroupPolicy groupPolicy = new RaVpnGroupPolicy();
			groupPolicy.setName("DfltGrpPolicy");
			groupPolicy.setUuid(uuid);
			LOGGER.info("Creating DefaultGroupPolicy in DB.");
			configurationEntityRepository.create(RaVpnGroupPolicy.class, groupPolicy, param);
		}
	}

	/**
	 * Returns the first entity in the list's iteration order, or null when the list, its entities
	 * or its size is empty.
	 */
	private AnyConnectPackages getAnyConnectPackagesFromDb (ImporterParam param) throws NGFWApplicationException {
		LOGGER.info("Reading AnyconnectPackages from DB");
		EntityList<AnyConnectPackages> el =
				configurationEntityRepository.getAll(AnyConnectPackages.class, param);
		if(el != null && el.getEntities() != null && el.getEntities().size() > 0) {
			LOGGER.info("Found " + el.getEntities().size() + " AnyconnectPackages in DB");
			return el.getEntities().iterator().next();
		} else return null;
	}

	/**
	 * The TreeSet orders entries by RaVpnGroupPolicy's natural ordering. The result is empty
	 * rather than null when nothing is found.
	 */
	private SortedSet<RaVpnGroupPolicy> getGroupPoliciesFromDb(ImporterParam param) throws NGFWApplicationException {
		LOGGER.info("Reading RaVpnGroupPolicies from DB");
		EntityList<RaVpnGroupPolicy> el =
				configurationEntityRepository.getAll(RaVpnGroupPolicy.class, param);
		SortedSet<RaVpnGroupPolicy> groupPolicies = new TreeSet<RaVpnGroupPolicy>();
		if(el != null && el.getEntities() != null) {
			LOGGER.info("Found " + el.getEntities().size() + " GroupPolicies in DB");
			for(RaVpnGroupPolicy entity : el.getEntities()) {
				groupPolicies.add(entity);
			}
		}

		return groupPolicies;
	}

	/**
	 * Removes six gateway fields from the profile and moves them, along with the insideNetworks
	 * passed in, into a VpnGatewaySettings tree. Object-valued fields are reduced to reference
	 * nodes on the way.
	 */
	private VpnGatewaySettings extractVpnGatewaySettings(JsonNode anyConnectProfileJson,
			ObjectMapper objectMapper, JsonNode insideNetworks) throws NGFWApplicationException {
		ObjectNode anyConnectProfile = (ObjectNode) anyConnectProfileJson;

		JsonNode serverCertificate  = anyConnectProfile.remove(SERVER_CERTIFICATE);
		JsonNode clientCACertificates = anyConnectProfile.remove(CLIENT_CA_CERTIFICATES);
		JsonNode outsideInterface = anyConnectProfile.remove(OUTSIDE_INTERFACE);
		JsonNode outsideFqdn = anyConnectProfile.remove(OUTSIDE_FQDN);
		JsonNode insideInterfaces = anyConnectProfile.remove(INSIDE_INTERFACES);
		JsonNode exemptNatRule = anyConnectProfile.remove(EXEMPT_NAT_RULE);

		// The seed parses to an object, so the cast holds; it already carries type
		// vpngatewaysettings.
		ObjectNode vpnGatewaySettingsJson = (ObjectNode) stringToJsonNode(objectMapper, VPN_GATEWAY_SETTINGS_JSON);

		vpnGatewaySettingsJson.set(SERVER_CERTIFICATE, convertToReferenceNode(serverCertificate, objectMapper));
		vpnGatewaySettingsJson.set(CLIENT_CA_CERTIFICATES, convertToReferenceNode(clientCACertificates, objectMapper));
		vpnGatewaySettingsJson.set(OUTSIDE_INTERFACE, convertToReferenceNode(outsideInterface, objectMapper));
		// outsideFqdn and exemptNatRule are copied as they are, not reduced to references. A
		// missing field becomes an explicit JSON null.
		vpnGatewaySettingsJson.set(OUTSIDE_FQDN, outsideFqdn);
		vpnGatewaySettingsJson.set(EXEMPT_NAT_RULE, exemptNatRule);
		vpnGatewaySettingsJson.set(INSIDE_INTERFACES, convertToReferenceNode(insideInterfaces, objectMapper));
		// Taken from the parameter because the caller removed insideNetworks from the profile
		// earlier.
		vpnGatewaySettingsJson.set(INSIDE_NETWORKS, convertToReferenceNode(insideNetworks, objectMapper));

		// A mapping failure is logged along with the full tree and rethrown as a generic import
		// failure.
		try {
			return objectMapper.treeToValue(vpnGatewaySettingsJson, VpnGatewaySettings.class);
		} catch (JsonProcessingException e) {
			LOGGER.error("Failed to deserialize JSON tree to VpnGatewaySettings Entity - " + vpnGatewaySettingsJson.toString(), e);
			throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[]{}));
		}
	}

	/**
	 * Works recursively: arrays are converted element by element, objects keep only id, name, type
	 * and version, and scalars pass through unchanged. For example,
	 * {"id":"a","name":"n","type":"t","version":"v","x":1} becomes the same object without x. A
	 * missing key ends up stored as JSON null.
	 */
	private JsonNode convertToReferenceNode(JsonNode json, ObjectMapper objectMapper) {
		if(json == null) {
			return null;
		}

		if(json instanceof ArrayNode) {
			ArrayNode array = objectMapper.createArrayNode();
			for(JsonNode item : (ArrayNode) json) {
				array.add(convertToReferenceNode(item, objectMapper));
			}
			return array;
		} else if(json instanceof ObjectNode) {
			ObjectNode referenceNode = objectMapper.createObjectNode();
			referenceNode.set(ID, json.get(ID));
			referenceNode.set(NAME, json.get(NAME));
			referenceNode.set(TYPE, json.get(TYPE));
			referenceNode.set(VERSION, json.get(VERSION));
			return referenceNode;
		} else {
			return json;
		}
	}

	/**
	 * The five username fields are always removed from the profile, even when none of them is
	 * present.
	 */
	private void moveCertificateUserNameRelatedFieldsToNestedEntity(JsonNode node, ObjectMapper objectMapper) {
		ObjectNode anyConnectProfile = (ObjectNode) node;

		JsonNode usernameFromCertificate = anyConnectProfile.remove(USERNAME_FROM_CERTIFICATE);
		JsonNode usernamePrimaryField = anyConnectProfile.remove(USERNAME_PRIMARY_FIELD);
		JsonNode usernameSecondaryField = anyConnectProfile.remove(USERNAME_SECONDARY_FIELD);
		JsonNode prefillUsernameFromCertificate = anyConnectProfile.remove(PREFILL_USERNAME_FROM_CERTIFICATE);
		JsonNode disablePrefilledUsernameEdit = anyConnectProfile.remove(DISABLE_PREFILLED_USERNAME_EDIT);

		// The nested object is only added when at least one field existed, so a profile with none
		// of them gets no certificateUsernameSettings.
		if(usernameFromCertificate != null || usernamePrimaryField != null ||
				usernameSecondaryField != null || prefillUsernameFromCertificate != null
				|| disablePrefilledUsernameEdit != null) {

			ObjectNode certificateUserNameSettings = (ObjectNode)
			        stringToJsonNode(objectMapper, CERTIFICATE_USERNAME_SETTINGS_JSON);

			certificateUserNameSettings.set(USERNAME_FROM_CERTIFICATE, usernameFromCertificate);
			certificateUserNameSettings.set(USERNAME_PRIMARY_FIELD, usernamePrimaryField);
			certificateUserNameSettings.set(USERNAME_SECONDARY_FIELD, usernameSecondaryField);

			certificateUserNameSettings.set(PREFILL_USERNAME_FROM_CERTIFICATE, prefillUsernameFromCertificate);
			certificateUserNameSettings.set(DISABLE_PREFILLED_USERNAME_EDIT, disablePrefilledUsernameEdit);

			anyConnectProfile.set(CERTIFICATE_USERNAME_SETTINGS, certificateUserNameSettings);
		}
	}

	/**
	 * Applies the spelling fix to both username field values, primary first and then secondary.
	 */
	private void correctCommonNameSpellingOfCertificateFieldEnum(ObjectNode anyConnectProfile) {
		correctCommonNameSpellingOfCertificateFieldEnum(USERNAME_PRIMARY_FIELD, anyConnectProfile);
		correctCommonNameSpellingOfCertificateFieldEnum(USERNAME_SECONDARY_FIELD, anyConnectProfile);
	}

	private void correctCommonNameSpellingOfCertificateFieldEnum(String fieldName,
			ObjectNode node) {
		JsonNode valueNode = node.get(fieldName);
		// Non-text values give a null textValue and are left alone.
		if(valueNode != null && WRONGLY_SPELLED_COMMON_NAME.equals(valueNode.textValue())) {
			// Field type must be text and hence set the corrected enum value.
			node.set(fieldName, TextNode.valueOf(CORRECTLY_SPELLED_COMMON_NAME));
		}
	}

	/**
	 * The field is removed and then set again, so it always ends up holding an array of zero or
	 * one element.
	 */
	private void transformToArray(ObjectNode anyConnectProfileJson, ObjectMapper objectMapper,
			String fieldName) {

		JsonNode node = anyConnectProfileJson.remove(fieldName);
		ArrayNode array = objectMapper.createArrayNode();
		if((node != null) && !node.isNull()) {
			array.add(node);
		}
		anyConnectProfileJson.set(fieldName, array);
	}

	/**
	 * Reports the connection profile class for the same version range that transformTree
	 * restructures.
	 */
	@Override
	public Class<? extends IdEntity> getModelClassOfTransformedTree(Class<? extends IdEntity> originalModelClass,
			String originalJson, String originalSwVersion, JsonNode transJsonTree)
			throws NGFWApplicationException {
		if(isBelow640Version(originalSwVersion)) {
			return RaVpnConnectionProfile.class;
		}
		return super.getModelClassOfTransformedTree(originalModelClass, originalJson, originalSwVersion, transJsonTree);
	}

	@Override
	public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
			ImporterParam param) throws NGFWApplicationException {

		// The type check ignores case, and a missing type leaves the node untouched.
		JsonNode type = node.get(TYPE);
		boolean typeIsAnyConnectProfile = (type != null) && ANY_CONNECT_PROFILE.equalsIgnoreCase(type.asText());
		// Only retags nodes that are below 6.4.0 and typed as an AnyConnect profile; the parent's
		// updateJson still runs for every node.
		if(isBelow640Version(originalSwVersion) && typeIsAnyConnectProfile) {
			setTypeToRAVpnConnectionProfile(node);
		}

		return super.updateJson(node, originalSwVersion, handlersMap, param);
	}

	private void setTypeToRAVpnConnectionProfile(JsonNode node) {
		ObjectNode obj = (ObjectNode) node;
		obj.set(TYPE, TextNode.valueOf(RAVPN_CONNECTION_PROFILE));
	}

	/**
	 * For example, "6.3.0-83" and "6.2.3" both yield true, while "6.4.0" yields false.
	 */
	private boolean isBelow640Version(String originalSwVersion) {
		return isBelow630Version(originalSwVersion) || originalSwVersion.startsWith("6.3.0");
	}

	/**
	 * Matches only the four 6.2.x prefixes. A version such as "6.1.0" yields false here and also
	 * in isBelow640Version.
	 */
	private boolean isBelow630Version(String originalSwVersion) {
		return originalSwVersion.startsWith("6.2.3") || originalSwVersion.startsWith("6.2.2") ||
				originalSwVersion.startsWith("6.2.1") || originalSwVersion.startsWith("6.2.0");
	}
}
