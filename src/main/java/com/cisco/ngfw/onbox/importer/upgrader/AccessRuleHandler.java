/*
 * Upgrades imported access rules in two places. transformTree edits the JSON tree: for 6.2.0 to
 * 6.2.2 sources it maps the ipsPolicy reference to an intrusionPolicy, creating one when absent.
 * For 6.2.0 to 6.3.0 sources it splits the users array into traffic user and group entries,
 * resolved through getRealmAndName against the source database, and into identity sources,
 * recording rules whose realm was not found in a set shared through the import context. For every
 * version it fixes logFiles and eventLogAction. transformObject then rewrites URL category
 * matchers on the built AccessRule through updateReputation.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.cache.URLCategoryMigrationCache;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("AccessRuleHandler")
public class AccessRuleHandler extends ConfigEntityHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(AccessRuleHandler.class);

	@Autowired
	SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;
	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;
	@Autowired
	IntrusionPolicyRepository intrusionPolicyRepository;
	/**
	 * Supplies the new URL category matchers that transformObject substitutes for old ones.
	 */
	@Autowired
	URLCategoryMigrationCache urlCategoryMigrationCache;

    /**
     * Key under which the import context caches the set of access rule ids whose traffic user or
     * group entries got no identity source.
     */
    public static final String ACCESSRULEREPAIR = "ACCESSRULEREPAIR";

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
    		JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
    	
		// This is the same ipsPolicy-to-intrusionPolicy step used for a policy's default action,
		// applied here to the rule's own ipsPolicy field.
		if (originalSwVersion.startsWith("6.2.2") ||
				originalSwVersion.startsWith("6.2.1") ||
				originalSwVersion.startsWith("6.2.0")){
            JsonNode ipsPolicy = jsonRepresentation.get("ipsPolicy");
            if (!ipsPolicy.isNull()) {
                IntrusionPolicy intrusionPolicy = intrusionPolicyRepository.getAssociatedIntrusionPolicy(ipsPolicy.get("id").asText(),
                        param);
                // No associated policy yet: the SRU policy is created first with the old id and
                // name, then an IntrusionPolicy pointing to it, so the reference exists before the
                // second create.
                if (intrusionPolicy == null) {
                    SRUIntrusionPolicy sruIntrusionPolicy = new SRUIntrusionPolicy();
                    sruIntrusionPolicy.setName(ipsPolicy.get("name").asText());
                    sruIntrusionPolicy.setUuid(ipsPolicy.get("id").asText());
                    sruIntrusionPolicyRepository.create(sruIntrusionPolicy, param);

                    intrusionPolicy = new IntrusionPolicy();
                    intrusionPolicy.setName(sruIntrusionPolicy.getName());
                    intrusionPolicy.setSRUIntrusionPolicy(sruIntrusionPolicy);
                    intrusionPolicyRepository.create(intrusionPolicy, param);
                }

                ((ObjectNode) jsonRepresentation).replace("intrusionPolicy",
                        objectMapper.valueToTree(intrusionPolicy));
            }
        }

    	// Convert trafficuser and trafficusergroup references into traffic entries of the access rule user filter
		if (originalSwVersion.startsWith("6.3.0") ||
				originalSwVersion.startsWith("6.2.3") ||
				originalSwVersion.startsWith("6.2.2") ||
				originalSwVersion.startsWith("6.2.1") ||
				originalSwVersion.startsWith("6.2.0")) {
			JsonNode users = jsonRepresentation.get("users");
			// A missing, non-array or empty users field leaves the tree unchanged, and
			// identitySources is not set.
			if (users != null && users.isArray() && users.size() > 0) {
				String accessRuleUuid = jsonRepresentation.get("id").asText();
				@SuppressWarnings("unchecked")
				Set<String> repairAccessRuleUUIDs = (Set<String>) context.getCachedData(ACCESSRULEREPAIR);
				if (repairAccessRuleUUIDs == null) {
					repairAccessRuleUUIDs = new HashSet<>();
					context.putCachedData(ACCESSRULEREPAIR, repairAccessRuleUUIDs);
				}
				List<TrafficEntry> trafficentrylist = new LinkedList<TrafficEntry>();
				List<JsonNode> iden = new LinkedList<JsonNode>();
				// Example: users [{type trafficuser}, {type user}, {type of any other kind}]
				// yields users [one TrafficUserEntry] and identitySources [the user node]; the
				// third node is dropped because no branch keeps it.
				for (int i = 0; i < users.size(); i++) {
					JsonNode jnode = users.get(i);
					String type = jnode.get("type").asText();
					if (type.equals("trafficusergroup")) {
						String uuid = jnode.get("id").asText();
						Map.Entry<IdentityRealmBase, String> entry = getRealmAndName(uuid, context, objectMapper, param);
						TrafficGroupEntry tg = new TrafficGroupEntry();
						// When no realm is resolved, the entry keeps only its name and the rule's
						// id is recorded for repair.
						if (entry.getKey() == null) {
							tg.setIdentitySource(null);
							repairAccessRuleUUIDs.add(accessRuleUuid);
						} else {
							tg.setIdentitySource((IdentitySourceBase) entry.getKey());
						}
						tg.setName(entry.getValue());
						trafficentrylist.add(tg);
					} else if (type.equals("trafficuser")) {
						String uuid = jnode.get("id").asText();
						Map.Entry<IdentityRealmBase, String> entry = getRealmAndName(uuid, context, objectMapper, param);
						TrafficUserEntry tu = new TrafficUserEntry();
						if (entry.getKey() == null) {
							tu.setIdentitySource(null);
							repairAccessRuleUUIDs.add(accessRuleUuid);
						} else {
							tu.setIdentitySource((IdentitySourceBase) entry.getKey());
						}
						tu.setName(entry.getValue());
						trafficentrylist.add(tu);
					} else if (type.equals("localidentitysource") || type.equals("activedirectoryrealm") || type.equals("user")) {
						iden.add(jnode);
					}
				}
				context.putCachedData(ACCESSRULEREPAIR, repairAccessRuleUUIDs);
				// The traffic entries carry their resolved identity source objects, and
				// serializing them here copies those objects into the rule's JSON.
				JsonNode trafficentryusers = objectMapper.valueToTree(trafficentrylist);
				JsonNode identitySources = objectMapper.valueToTree(iden);
				((ObjectNode) jsonRepresentation).set("users", trafficentryusers);
				((ObjectNode) jsonRepresentation).set("identitySources", objectMapper.valueToTree(identitySources));
			}
		}

        JsonNode filePolicy = jsonRepresentation.get("filePolicy");
        // An absent field and an explicit JSON null both count as having no file policy.
        if (filePolicy == null || filePolicy.isNull()) {
            LOGGER.info("AccessRuleHandler: No File policy found: Disabling logFiles");
            ((ObjectNode) jsonRepresentation).put("logFiles", false);
        }

        // A syslog server is only useful when events are logged, so switch LOG_NONE to LOG_FLOW_END
        JsonNode syslogServer = jsonRepresentation.get("syslogServer");
        String eventLogAction = jsonRepresentation.get("eventLogAction").asText();
        // Only LOG_NONE is changed. For example, LOG_NONE with a syslog server becomes
        // LOG_FLOW_END, while any other action, or a missing or null syslogServer, is left as it
        // is.
        if(syslogServer != null &&  !syslogServer.isNull() && AccessControlRuleBase.EventLogAction.LOG_NONE.name().equals(eventLogAction)) {
            LOGGER.info("AccessRuleHander: SyslogServer found and event log action is 'LOG_NONE':"
                    + "Changing event log action to 'LOG_FLOW_END");
            ((ObjectNode)jsonRepresentation).put("eventLogAction",
                    AccessControlRuleBase.EventLogAction.LOG_FLOW_END.name());
        }
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context,
				param);
	}

	/**
	 * Looks up a traffic user or group by uuid in the source SQLite data and returns its realm and
	 * name. A realmId of 0 picks the first non-null SpecialRealm in the target configuration; any
	 * other value picks the first ActiveDirectoryRealm, whatever its id. The key is null when no
	 * such realm exists, and the whole result is null when the row or realms cannot be read.
	 */
	private Map.Entry<IdentityRealmBase, String> getRealmAndName(String uuid, IdEntityImportContext context,
			ObjectMapper objectMapper, ImporterParam param) {
		ActiveDirectoryRealm adrealm = null;
		SpecialRealm specialRealm = null;
		Integer realmId = null;
		String name = null;
		try {
			SqliteDbHandlerBase.EntityRow row = context.getSqliteDbCustomReader().getEntityRowByUuid(uuid);
			JsonNode node = null;
			try {
				// The row's jsonPayload is parsed as JSON, and name and realmId are taken from it.
				node = objectMapper.readTree(row.jsonPayload);
				name = node.get("name").asText();
				node.get("realmName").asText();
				realmId = node.get("realmId").asInt();
				if (realmId == 0) {
					EntityList<SpecialRealm> specialRealms = configurationEntityRepository.getAll(SpecialRealm.class,
							param);
					// List order decides the result. Null entries are skipped and the loop stops
					// at the first real one, leaving specialRealm null if the list is empty or all
					// entries are null.
					for (SpecialRealm sr : specialRealms.getEntities()) {
						if (sr == null) {
							continue;
						} else {
							specialRealm = sr;
							break;
						}
					}
				} else {
					EntityList<ActiveDirectoryRealm> adList = configurationEntityRepository
							.getAll(ActiveDirectoryRealm.class, param);
					if (adList.getCount() > 0) {
						adrealm = adList.getEntities().iterator().next();
					}
				}
				if (adrealm != null) {
					// The password is cleared before the realm is placed in a traffic entry that
					// transformTree serializes into the rule's JSON, so it is not carried into the
					// tree.
					adrealm.setDirPassword(null);
				}
			} catch (IOException e) {
				LOGGER.error("Failed to convert row data for traffic user/group to json");
			}
			if (realmId == 0) {
				return new AbstractMap.SimpleEntry<IdentityRealmBase, String>(specialRealm, name);
			} else {
				return new AbstractMap.SimpleEntry<IdentityRealmBase, String>(adrealm, name);
			}
		} catch (SQLException e) {
			// Read failures are logged and return null instead of propagating.
			LOGGER.error("Failed to get the data for traffic user/group from sqlite");
		} catch (NGFWApplicationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * For 6.1.0 through 6.4.0 sources, the rule's URL category matchers are replaced by those
	 * generateBeakerUrlCategoryMatchersFromBrightCloud produces from them, and then passed through
	 * updateReputation. For 6.5.0 and 6.6.x sources, the matchers are kept and only
	 * updateReputation runs. Other versions return the entity untouched, while a non-AccessRule
	 * entity in a listed version is logged and yields null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
			IdEntityImportContext context, ImporterParam param) {
		if (originalSwVersion.startsWith("6.2.3") ||
			originalSwVersion.startsWith("6.2.2") ||
			originalSwVersion.startsWith("6.2.1") ||
			originalSwVersion.startsWith("6.2.0") ||
			originalSwVersion.startsWith("6.1.0") ||
		   	originalSwVersion.startsWith("6.3.0") ||
		   	originalSwVersion.startsWith("6.4.0")) {

			if(entity instanceof AccessRule) {
				AccessRule accessRule = (AccessRule) entity;
                // A rule without a URL filter has no categories to migrate.
                if (null != accessRule.getUrlFilter()) {
					List<URLCategoryMatcher> newMatchers = urlCategoryMigrationCache.generateBeakerUrlCategoryMatchersFromBrightCloud(
							accessRule.getUrlFilter().getUrlCategories());
					updateReputation(newMatchers);
					accessRule.getUrlFilter().setUrlCategories(newMatchers);
                }
			} else {
				LOGGER.error("Handler being used for an in invalid class:" + entityClass.getSimpleName());
				return null;
            }
        }

		// The prefix 6.6. matches every 6.6 patch release; this list and the one above share no
		// prefix, so at most one block runs.
		if(originalSwVersion.startsWith("6.5.0") || originalSwVersion.startsWith("6.6.")) {
			if(entity instanceof AccessRule) {
				AccessRule accessRule = (AccessRule) entity;
				// The Optional chain yields an empty list when the filter or its categories are
				// missing or empty. The matchers are edited in place, so no setter call follows.
				List<URLCategoryMatcher> urlCategoryMatchers = Optional.of(accessRule)
						.map(AccessRule::getUrlFilter)
						.map(EmbeddedURLFilter::getUrlCategories)
						.filter(CollectionUtils::isNotEmpty)
						.orElse(Collections.emptyList());
				updateReputation(urlCategoryMatchers);
			} else {
				LOGGER.error("Handler being used for an in invalid class:" + entityClass.getSimpleName());
				return null;
			}
        }
		return entity;
	}

	/**
	 * Sets includeUnknownUrlReputation to false on every matcher that has both a category and a
	 * reputation, and leaves the flag alone on matchers lacking either. Example: a category with a
	 * reputation gives false, while a category with a null reputation keeps its current flag.
	 */
	private void updateReputation(List<URLCategoryMatcher> urlCategoryMatchers) {
		urlCategoryMatchers.stream()
				.filter(urlCatMatcher -> null != urlCatMatcher.getUrlCategory())
				.forEach(urlCategoryMatcher -> {
					if(null != urlCategoryMatcher.getUrlReputation()) {
						// a matcher with an explicit reputation does not include unknown reputations
						urlCategoryMatcher.setIncludeUnknownUrlReputation(false);
					}
				});
	}
}
