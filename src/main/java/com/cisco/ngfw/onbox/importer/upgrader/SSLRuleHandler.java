/*
 * Upgrades SSL rules imported from older releases, in two stages. transformTree works on the raw
 * JSON for sources from 6.2.0 to 6.3.0. It splits the old mixed "users" array into typed traffic
 * user and group entries plus a separate "identitySources" array, and looks up each entry's realm
 * through the import context's sqlite reader and the repository. transformObject then works on the
 * built SSLRule and rewrites or adjusts its URL category matchers, depending on the source
 * version. When a realm can't be found, the rule's id goes into a set cached in the import context
 * under SSLRULEREPAIR, which other code sharing that context can read. Both methods end by
 * delegating to the superclass.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.cache.URLCategoryMigrationCache;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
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

/**
 * Represents the configuration entity handler for SSL rules
 *
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SSLRuleHandler")
public class SSLRuleHandler extends ConfigEntityHandler {
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(SSLRuleHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    URLCategoryMigrationCache urlCategoryMigrationCache;

    /**
     * This is the cache key for the set of SSL rule UUIDs whose user or group entries ended up
     * with no identity source. One set object is shared by every rule processed with the same
     * context.
     */
    public static final String SSLRULEREPAIR = "SSLRULEREPAIR";

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) {
        // Sources from 6.1.0 to 6.4.0 get their matchers regenerated, while 6.5.0 and any "6.6."
        // prefix take the second branch. Every other version returns the entity unchanged.
        if (originalSwVersion.startsWith("6.2.3") || originalSwVersion.startsWith("6.2.2")
                || originalSwVersion.startsWith("6.2.1") || originalSwVersion.startsWith("6.2.0")
                || originalSwVersion.startsWith("6.1.0") || originalSwVersion.startsWith("6.3.0")
                || originalSwVersion.startsWith("6.4.0")) {
            // An entity that is not an SSLRule gives null rather than an exception, and the error
            // is logged.
            if (entity instanceof SSLRule == false) {
                logger.error("Handler being used for an in invalid class:"
                        + entityClass.getSimpleName());
                return null;
            }
            SSLRule sslRule = (SSLRule) entity;
            // The old matchers are converted through the migration cache, and the returned list
            // replaces the rule's list completely.
            List<URLCategoryMatcher> newMatchers = urlCategoryMigrationCache.generateBeakerUrlCategoryMatchersFromBrightCloud(sslRule.getUrlCategories());
            updateReputation(newMatchers);
            sslRule.setUrlCategories(newMatchers);
        } else if (originalSwVersion.startsWith("6.5.0") || originalSwVersion.startsWith("6.6.")) {
            if (entity instanceof SSLRule == false) {
                logger.error("Handler being used for an in invalid class:"
                        + entityClass.getSimpleName());
                return null;
            }
            SSLRule sslRule = (SSLRule) entity;
            // A null or empty list becomes an empty list, so updateReputation has nothing to do. A
            // non-empty list is changed in place, so no setter call is needed afterwards.
            List<URLCategoryMatcher> urlCategoryMatchers = Optional.of(sslRule).map(SSLRule::getUrlCategories)
                    .filter(CollectionUtils::isNotEmpty)
                    .orElse(Collections.emptyList());
            updateReputation(urlCategoryMatchers);
        }

        return entity;
    }

    /**
     * Sets includeUnknownUrlReputation to false on each matcher that has both a URL category and a
     * reputation. Matchers missing either one are left alone. The list's objects are changed in
     * place.
     */
    private void updateReputation(List<URLCategoryMatcher> urlCategoryMatchers) {
        urlCategoryMatchers.stream()
                .filter(urlCatMatcher -> urlCatMatcher.getUrlCategory() != null)
                .forEach(urlCategoryMatcher -> {
                    if (urlCategoryMatcher.getUrlReputation() != null) {
                        urlCategoryMatcher.setIncludeUnknownUrlReputation(false);
                        // This return only ends the lambda for the current element, and the stream
                        // goes on with the next matcher.
                        return;
                    }
                });
    }

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass,
            ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
            ImporterParam param) throws NGFWApplicationException {
        // Only sources from 6.2.0 to 6.2.3 and 6.3.0 are reshaped. A rule with no users array, or
        // an empty one, reaches the superclass unchanged.
        if (originalSwVersion.startsWith("6.3.0") || originalSwVersion.startsWith("6.2.3")
                || originalSwVersion.startsWith("6.2.2") || originalSwVersion.startsWith("6.2.1")
                || originalSwVersion.startsWith("6.2.0")) {
            JsonNode users = jsonRepresentation.get("users");
            if (users != null && users.isArray() && users.size() > 0) {
                // The rule's own id is kept so that it can be flagged if any of its entries has no
                // realm.
                String sslRuleUuid = jsonRepresentation.get("id").asText();

                // The set is created lazily on the first rule that reaches this point and cached
                // right away, so later rules in the same import add to the same set.
                Set<String> repairSSLRuleUUIDs = (Set<String>) context.getCachedData(SSLRULEREPAIR);
                if (repairSSLRuleUUIDs == null) {
                    repairSSLRuleUUIDs = new HashSet<>();
                    context.putCachedData(SSLRULEREPAIR, repairSSLRuleUUIDs);
                }
                // trafficentrylist collects typed user and group entries, and iden keeps
                // identity-source nodes exactly as they are. An entry whose type matches none of
                // the branches below is dropped from the output.
                List<TrafficEntry> trafficentrylist = new LinkedList<TrafficEntry>();
                List<JsonNode> iden = new LinkedList<JsonNode>();
                for (int i = 0; i < users.size(); i++) {
                    JsonNode jnode = users.get(i);
                    String type = jnode.get("type").asText();
                    if (type.equals("trafficusergroup")) {
                        String uuid = jnode.get("id").asText();
                        Map.Entry<IdentityRealmBase, String> entry = getRealmAndName(uuid, context,
                                objectMapper, param);
                        TrafficGroupEntry tg = new TrafficGroupEntry();
                        // An entry whose realm can't be resolved is still kept with its name, but
                        // it gets a null identity source and its rule is flagged for repair.
                        if (entry.getKey() == null) {
                            tg.setIdentitySource(null);
                            repairSSLRuleUUIDs.add(sslRuleUuid);
                        } else {
                            tg.setIdentitySource((IdentitySourceBase) entry.getKey());
                        }
                        tg.setName(entry.getValue());
                        trafficentrylist.add(tg);
                    } else if (type.equals("trafficuser")) {
                        String uuid = jnode.get("id").asText();
                        Map.Entry<IdentityRealmBase, String> entry = getRealmAndName(uuid, context,
                                objectMapper, param);
                        TrafficUserEntry tu = new TrafficUserEntry();
                        if (entry.getKey() == null) {
                            tu.setIdentitySource(null);
                            repairSSLRuleUUIDs.add(sslRuleUuid);
                        } else {
                            tu.setIdentitySource((IdentitySourceBase) entry.getKey());
                        }
                        tu.setName(entry.getValue());
                        trafficentrylist.add(tu);
                    } else if (type.equals("localidentitysource")
                            || type.equals("activedirectoryrealm") || type.equals("user")) {
                        iden.add(jnode);
                    }
                }
                context.putCachedData(SSLRULEREPAIR, repairSSLRuleUUIDs);
                // "users" is replaced with the serialized typed entries. The casts need the rule
                // node to be an ObjectNode.
                JsonNode trafficentryusers = objectMapper.valueToTree(trafficentrylist);
                JsonNode identitySources = objectMapper.valueToTree(iden);
                ((ObjectNode) jsonRepresentation).set("users", trafficentryusers);
                ((ObjectNode) jsonRepresentation).set("identitySources", identitySources);
            }
        }
        // Delegation happens whatever the version, so the base class's transforms still run after
        // the reshaping.
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion,
                handlersMap, context, param);
    }

    /**
     * Reads the row for the user or group UUID through the import's sqlite reader and takes "name"
     * and "realmId" from its JSON payload. The realm is then chosen by kind, not by id: 0 picks
     * the first non-null SpecialRealm in the repository, and any other value picks the first
     * ActiveDirectoryRealm. The result is an entry with a null key when no realm exists, and null
     * itself after a SQLException or an NGFWApplicationException.
     */
    private Map.Entry<IdentityRealmBase, String> getRealmAndName(String uuid,
            IdEntityImportContext context, ObjectMapper objectMapper, ImporterParam param) {
        ActiveDirectoryRealm adrealm = null;
        SpecialRealm specialRealm = null;
        Integer realmId = null;
        String name = null;
        try {
            SqliteDbHandlerBase.EntityRow row = context.getSqliteDbCustomReader().getEntityRowByUuid(uuid);
            JsonNode node = null;
            try {
                node = objectMapper.readTree(row.jsonPayload);
                name = node.get("name").asText();
                node.get("realmName").asText();
                realmId = node.get("realmId").asInt();
                // For example, a payload with "realmId":0 resolves to a special realm. A payload
                // with "realmId":5 resolves to whichever Active Directory realm comes first,
                // whatever its id.
                if (realmId == 0) {
                    EntityList<SpecialRealm> specialRealms = configurationEntityRepository
                            .getAll(SpecialRealm.class, param);
                    for (SpecialRealm sr : specialRealms.getEntities()) {
                        if (sr != null) {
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
                    // The directory password is cleared on the realm object that becomes the
                    // entry's identity source. That object is then serialized into the rule JSON,
                    // so the password does not appear there.
                    adrealm.setDirPassword(null);
                }
            } catch (IOException e) {
                logger.error("Failed to convert row data for traffic user/group to json");
            }
            // realmId is an Integer, and comparing it with 0 unboxes it.
            if (realmId == 0) {
                return new AbstractMap.SimpleEntry<IdentityRealmBase, String>(specialRealm, name);
            }
            return new AbstractMap.SimpleEntry<IdentityRealmBase, String>(adrealm, name);

        } catch (SQLException e) {
            logger.error("Failed to get the data for traffic user/group from sqlite");
        } catch (NGFWApplicationException e1) {
            e1.printStackTrace();
        }
        return null;
    }
}
