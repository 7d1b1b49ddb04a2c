package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.sensor.eventing.fields.cache.NgfwConfigEntityUuidMapIf;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This is an abstraction to access the caches of the UUID information. It
 * is used for tracing back rule ids and revisions to friendly names / texts.
 * 
 *
 */
@Component("ngfwConfigEntityUuidCacheManager")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NgfwConfigEntityUuidCaches implements NgfwConfigEntityUuidMapIf {

	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(NgfwConfigEntityUuidCaches.class);

	@Autowired
	ObjectRevisionMemCache objectRevisionMemCache;

	@Autowired
	ObjectUuidMemCache objectUuidMemCache;

	/**
	 * Returns the uuid for the accessRule object corresponding to the rule id.
	 * 
	 * @param accessPolicyRevisionId
	 * @param accessRuleId
	 * @return
	 */
	@Override
	public String getAccessRuleUuid(String accessPolicyRevisionId,
			Long accessRuleId) {
	    // The policy revision id is ignored; the rule id alone selects the uuid.
	    return objectUuidMemCache.getAccessRuleUuidFromRuleId(accessRuleId);
	}

	/**
	 * Returns the uuid for tunnelRule object corresponding to the rule id.
	 * 
	 * @param tunnelPolicyRevisionId
	 * @param tunnelRuleId
	 * @return
	 */
	@Override
	public String getTunnelRuleUuid(String tunnelPolicyRevisionId,
			Long tunnelRuleId) {
	    // The policy revision id is ignored; the rule id alone selects the uuid.
	    return objectUuidMemCache.getTunnelRuleUuidFromRuleId(tunnelRuleId);
	}

	/**
	 * Returns the uuid of config entity object associate with the revision Id
	 * of entityType.
	 * 
	 * EntityType here represents the POJO class. eg: AddressObjectIP,
	 * AddressObjectGeolocation, AddressObjectDNS, AddressObjectSet, etc.
	 * 
	 * @param entityType
	 * @param entityRevision
	 * @return
	 */
	@Override
	public String getConfigEntityUuidByRevision(String entityType,
			String entityRevision) {
	    // The entity type is ignored; the revision id alone is looked up.
	    return objectRevisionMemCache.getObjectUuidFromRevisionId(entityRevision);
	}

	/**
	 * Returns the name of config entity object associate with the uuid of
	 * entityType.
	 * 
	 * EntityType here represents the POJO class. eg: AddressObjectIP,
	 * AddressObjectGeolocation, AddressObjectDNS, AddressObjectSet, etc.
	 * 
	 * @param entityType
	 * @param configEntityUuid
	 * @return
	 */
	@Override
	public String getConfigEntityNameByUuid(String entityType, String configEntityUuid) {
	    return objectUuidMemCache.getObjectNameFromUuid(entityType, configEntityUuid);
	}

	@Override
	public Map<String, String> getConfigEntityUuidToNameMap(String entityType) {
	    return objectUuidMemCache.getObjectUuidToNameMap(entityType);
	}

	/**
     * Returns the uuid of config entity object associate with the name
     * of entityType.
     * 
     * EntityType here represents the POJO class. eg: AddressObjectIP,
     * AddressObjectGeolocation, AddressObjectDNS, AddressObjectSet, etc.
     * 
     * @param entityType
     * @param entityName
     * @return
     */
    @Override
    public String getConfigEntityUuidByName(String entityType,
            String entityName) {
        return objectUuidMemCache.getObjectUuidFromName(entityType, entityName);
    }

	@Override
	public String getSSLRuleUuid(String sslPolicyRevisionId, Long sslRuleId) {
	    // The policy revision id is ignored; the rule id alone selects the uuid.
	    return objectUuidMemCache.getSSLRuleUuidFromRuleId(sslRuleId);
	}

	@Override
	public String getSSLPolicyUuid() {
	    // Fixed default SSL policy uuid
	    return "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f";
	}

	/**
	 * Returns the intrusion rule description message based on the signature id
	 * and generator id.
	 * 
	 * @return
	 */
	@Override
	public String getIntrusionRuleMessage(Long sid, Long gid) {
	    return objectUuidMemCache.getIntrusionRuleMessage(sid, gid);
	}

	@Override
	public String getIPSRuleClassificationDesc(Integer ordinal) {
	    return objectUuidMemCache.getIPSRuleClassificationDesc(ordinal);
	}
}
