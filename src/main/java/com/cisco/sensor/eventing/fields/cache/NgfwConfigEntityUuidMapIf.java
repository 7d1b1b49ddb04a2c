/*
 * Most lookups take an entity type string to choose the kind of entity, and rule lookups pair a
 * policy revision id with a rule id.
 */
package com.cisco.sensor.eventing.fields.cache;

import java.util.Map;

/**
 * Looks up the uuids and names of configuration entities (rules, policies, objects) that events
 * name by revision, id or name.
 */
public interface NgfwConfigEntityUuidMapIf {

    String getAccessRuleUuid(String accessPolicyRevisionId, Long accessRuleId);

    String getTunnelRuleUuid(String tunnelPolicyRevisionId, Long tunnelRuleId);

    String getConfigEntityUuidByRevision(String entityType, String entityRevision);

    String getConfigEntityNameByUuid(String entityType, String configEntityUuid);

    String getConfigEntityUuidByName(String entityType, String entityName);
    /**
     * SensorFieldCacheManager calls this with "SecurityZone" on every load of its ZoneUUID cache.
     */
    Map<String, String> getConfigEntityUuidToNameMap(String entityType);

    String getSSLRuleUuid(String sslPolicyRevisionId, Long sslRuleId);

    String getSSLPolicyUuid();

    /**
     * Intrusion rules are identified here by the sid and gid pair.
     */
    String getIntrusionRuleMessage(Long sid, Long gid);

    String getIPSRuleClassificationDesc(Integer ordinal);
}
