/*
 * Writes configuration entities as rows in SQLite tables during a deploy. exportObject casts the
 * entity to the exporter's type and passes it to doExportObject. That method converts the entity
 * into the subclass's EO data class, writes it as JSON, and binds nine column values into either
 * the policy or the object insert statement, depending on isPolicy. Subclasses supply the name and
 * the EO data class, and must override shouldWeExport if they are reached through
 * shouldWeExportEntity. All exporters share the static mapper, writer and local authority. The
 * network helpers resolve references through the DeployRuntime, flatten nested groups and check
 * for objects still deploying.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

public abstract class ObjectExporterBase<T extends ConfigEntity> {

    public static final String CONTAINED_KEY = "containedBy";

    private static final String EMPTY_TEXT = "";

    /**
     * The %s is filled with "policies" or "objects" by updateDbColModifiedForEntity; the first ?
     * takes the modified flag text and the second the export form of the uuid.
     */
    private static final String UPDATE_MODIFIED_QUERY = "UPDATE %s SET modified=? where uuid=?";

    /**
     * Used only for convertValue, which turns an entity into an instance of the EO data class;
     * nulls are left out of that intermediate form, so target fields they would have filled keep
     * their defaults.
     */
    static ObjectMapper objectMapper = null;
    /**
     * Built from a second mapper that keeps nulls, so the JSON written to the data column includes
     * every null field of the EO data object.
     */
    static ObjectWriter objectWriter = null;
    /**
     * Set once when the class loads, so every row's authority column gets this same value unless
     * getAuthority is overridden.
     */
    static String localAuthority = null;

    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Don't fail if we encounter unknown properties.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
        objectMapper.registerModule(new SnortDeploySimpleModule());

        // mapper that a json writer will be created from
        ObjectMapper m = new ObjectMapper();
        m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        m.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // this mapper does not exclude nulls
        m.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        m.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
        m.registerModule(new SnortDeploySimpleModule());
        objectWriter = m.writer();

        localAuthority = SpringProfilesUtil.getLocalAuthority();
    }

    /**
     * The cast to T is unchecked, so callers must pass an entity of the type this exporter is
     * written for.
     */
    public void exportObject(ConfigEntity configEntity, Connection connection,
                             PreparedStatement insertObjectStatement,
                             PreparedStatement insertPolicyStatement,
                             PreparedStatement insertRawDataStatement,
                             DeployRuntime deployRuntime) throws SQLException {
        doExportObject((T) configEntity, connection, insertObjectStatement, insertPolicyStatement, insertRawDataStatement,
                deployRuntime);
    }

    protected void doExportObject(T configEntity, Connection connection,
                                  PreparedStatement insertObjectStatement,
                                  PreparedStatement insertPolicyStatement,
                                  PreparedStatement insertRawDataStatement,
                                  DeployRuntime deployRuntime) throws SQLException {
        String jsonData;
        // In this class the runtime-aware serializer only delegates to the one-argument form, so
        // this choice matters only for subclasses that override the two-argument variant.
        if (deployRuntime != null) {
            jsonData = serializeEntityToJson(configEntity, deployRuntime);
        } else {
            jsonData = serializeEntityToJson(configEntity);
        }
        insertJsonIntoDatabase(configEntity, jsonData, insertPolicyStatement, insertObjectStatement);
    }

    protected void insertJsonIntoDatabase(T configEntity, String jsonData,
                                          PreparedStatement insertPolicyStatement,
                                          PreparedStatement insertObjectStatement) throws SQLException {
        // Both statements must take the same nine parameters in the same order: uuid, change time,
        // name, description, eo type, JSON, modified flag, version and authority.
        PreparedStatement statement = isPolicy() ? insertPolicyStatement : insertObjectStatement;

        statement.setString(1, getUuidForExport(configEntity));
        // getLastChangedTime returns a boxed Long, so an override that returns null makes this
        // unboxing throw NullPointerException.
        statement.setLong(2, getLastChangedTime(configEntity));
        statement.setString(3, getName(configEntity));
        statement.setString(4, getDescription(configEntity));
        statement.setString(5, getEoType(configEntity));
        statement.setString(6, jsonData);
        statement.setString(7, getModified(configEntity));
        statement.setString(8, getMd5Sum(configEntity));
        statement.setString(9, getAuthority(configEntity));

        // The statement is not closed here, so the same prepared statement can be bound and run
        // again for the next entity.
        statement.execute();
    }

    protected String serializeEntityToJson(T configEntity, DeployRuntime deployRuntime) {
        return serializeEntityToJson(configEntity);
    }

    /**
     * Builds the JSON in two steps: properties are matched by name onto the EO data class, and
     * entity properties with no match are ignored because FAIL_ON_UNKNOWN_PROPERTIES is off. The
     * writer then emits the result. Its checked JsonProcessingException is rethrown as
     * IllegalStateException, which keeps SQLException the only checked exception on the export
     * path.
     */
    protected String serializeEntityToJson(T configEntity) {
        Object ruleData = objectMapper.convertValue(configEntity, getEODataClass());
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(ruleData);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    protected String getUuidForExport(T configEntity) {
        return UUIDUtils.toStringForSqliteExport(configEntity.getUuid());
    }

    /**
     * This is the clock time at export, not when the entity last changed, and it is read again for
     * each row.
     */
    protected Long getLastChangedTime(T configEntity) {
        return DateTime.now().getMillis();
    }
    protected abstract String getName(T configEntity);

    protected String getDescription(T configEntity) {
        return null;
    }

    protected String getEoType(T configEntity) {
        return configEntity.getEoType();
    }

    /**
     * Stored as text; updateDbColModifiedForEntity later writes "true" or "false" in the same
     * form.
     */
    protected String getModified(T configEntity) {
        return "true";
    }

    /**
     * The md5 column receives the entity's version string unchanged.
     */
    protected String getMd5Sum(T configEntity) {
        return configEntity.getVersion();
    }

    protected abstract Class<?> getEODataClass();

    protected boolean isPolicy() {
        return false;
    }

    /**
     * The decision is made on the entity the entry reports as deploying or deployed, together with
     * the entry's affected flag.
     */
    public boolean shouldWeExportEntity(ConfigEntityDeployEntry entry, DeployRuntime deployRuntime) {

        ConfigEntity configEntity = entry.getDeployingOrDeployedEntity();

        return shouldWeExport((T) configEntity, deployRuntime, entry.isAffected());
    }

    /**
     * This default always throws, so any exporter that is asked through shouldWeExportEntity must
     * override it.
     */
    public boolean shouldWeExport(T configEntity, DeployRuntime deployRuntime, boolean isAffected) {
        throw new IllegalStateException("exporter class " + this.getClass().getSimpleName() +
                " for config entity " + configEntity.getClass().getSimpleName() +
                " uuid " + configEntity.getUuid() + " called shouldWeExport but has no overridden implementation");
    }

    protected String getAuthority(T configEntity) {
        return localAuthority;
    }

    // Resolver that looks up referenced entities through the deploy runtime.
    protected ConfigEntityReferenceResolver getReferenceResolver(DeployRuntime deployRuntime) {
        // Each call creates a new resolver that forwards every lookup to deployRuntime, with the
        // second argument fixed to true.
        return new ConfigEntityReferenceResolver() {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                return deployRuntime.resolveReferencedEntity(entityReference, true);
            }
        };
    }

    /**
     * Network objects are replaced by their resolved entities. Groups are resolved and kept whole
     * unless one of their members is itself a group, in which case their network objects are
     * extracted instead. Any other Network is kept as given. For example, a group holding an
     * object and a nested group contributes the extracted objects, not the group. The result is a
     * TreeSet, so entries that compare equal appear once.
     */
    protected SortedSet<Network> resolveNetworkReferences(Set<? extends Network> networks, DeployRuntime deployRuntime) {
        SortedSet<Network> resolvedNetworks = new TreeSet<>();
        ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(deployRuntime);
        for (Network network : networks) {
            if (network instanceof NetworkObject) {
                resolvedNetworks.add(referenceResolver.resolveReferencedEntity((NetworkObject) network));
            } else if (network instanceof NetworkObjectGroup) {
                NetworkObjectGroup resolvedGroup = referenceResolver.resolveReferencedEntity((NetworkObjectGroup) network);
                // Groups that contain nested groups are flattened into their network objects;
                // otherwise the resolved group is added as is.
                if (resolvedGroup.getNetworkObjects().stream().anyMatch(NetworkObjectGroup.class::isInstance)) {
                    // The extraction receives the unresolved reference along with the resolver,
                    // which it uses to reach the members.
                    resolvedNetworks.addAll(NetworkObjectUtils.<NetworkObjectBase>extractNetworkObjects(referenceResolver, (NetworkObjectGroup) network));
                } else {
                    resolvedNetworks.add(resolvedGroup);
                }
            } else {
                resolvedNetworks.add(network);
            }
        }
        return resolvedNetworks;
    }

    /**
     * Keeps only the resolved entries of referenceType. For example, with NetworkObject.class a
     * group with no nested groups is dropped, because it stays in the set as a group rather than
     * being expanded.
     */
    protected <U> SortedSet<U> resolveNetworkReferences(Class<U> referenceType, Set<? extends Network> networks,
                                                        DeployRuntime deployRuntime) {
        SortedSet<U> resultNetworks = new TreeSet<>();
        SortedSet<Network> resolvedNetworks = resolveNetworkReferences(networks, deployRuntime);

        resolvedNetworks.stream()
                        .filter(referenceType::isInstance)
                        .map(referenceType::cast)
                        .forEach(resultNetworks::add);

        return resultNetworks;
    }

    protected <U> SortedSet<U> resolveNetworkReferences(Class<U> referenceType, NetworkObjectGroup networkObjectGroup,
                                                        DeployRuntime deployRuntime) {
        SortedSet<U> resolvedNetworks = new TreeSet<>();
        ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(deployRuntime);
        // The group is resolved here and then resolved again inside the set-based overload.
        NetworkObjectGroup resolvedGroup = referenceResolver.resolveReferencedEntity(networkObjectGroup);
        resolveNetworkReferences(Collections.singleton(resolvedGroup), deployRuntime)
                .stream()
                .filter(referenceType::isInstance)
                .map(referenceType::cast)
                .forEach(resolvedNetworks::add);

        return resolvedNetworks;
    }

    protected boolean isAnyNetworkDeploying(Set<? extends Network> networks, DeployRuntime deployRuntime) {
        ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(deployRuntime);

        return networks.stream()
                .anyMatch(n -> isNetworkDeploying(n, referenceResolver));
    }

    /**
     * A network object counts as deploying when its resolved state is DEPLOYING. A group counts
     * when it or any member, checked recursively, is DEPLOYING. Every other kind of Network
     * returns false.
     */
    protected boolean isNetworkDeploying(Network network, ConfigEntityReferenceResolver referenceResolver) {
        if (network instanceof NetworkObject) {
            return referenceResolver.<NetworkObject>resolveReferencedEntity((NetworkObject) network).getObjectState()
                    == ObjectState.DEPLOYING;
        } else if (network instanceof NetworkObjectGroup) {
            NetworkObjectGroup networkObjectGroup = referenceResolver.<NetworkObjectGroup>resolveReferencedEntity((NetworkObjectGroup) network);
            if (networkObjectGroup.getObjectState() == ObjectState.DEPLOYING) {
                return true;
            }

            if (networkObjectGroup.getNetworkObjects().stream().anyMatch(n -> isNetworkDeploying(n, referenceResolver))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses its own prepared statement, chosen by isPolicy, and closes it in the finally block even
     * if execute throws.
     */
    public void updateDbColModifiedForEntity(ConfigEntity configEntity, Connection connection, boolean modified) throws SQLException {
        String updateStatementStr;

        updateStatementStr = isPolicy() ? String.format(UPDATE_MODIFIED_QUERY, "policies") :
                String.format(UPDATE_MODIFIED_QUERY, "objects");

        String modifiedStr = modified ? "true" : "false";

        PreparedStatement preparedStatement = connection.prepareStatement(updateStatementStr);
        try {
            preparedStatement.setString(1, modifiedStr);
            preparedStatement.setString(2, UUIDUtils.toStringForSqliteExport(configEntity.getUuid()));

            preparedStatement.execute();
        } finally {
            preparedStatement.close();
        }
    }
}
