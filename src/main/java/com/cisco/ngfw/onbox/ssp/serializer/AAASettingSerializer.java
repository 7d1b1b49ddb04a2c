/*
 * Jackson serializer that turns an SSH AAASetting into the chassis RADIUS endpoint payload.
 * serializeWithType first reads and logs the current chassis config through AAASettingService,
 * then writes one of two payloads. A local identity source gives an endpoint item with only a
 * description and no providers. A RADIUS group gives an item with a primary provider and, when
 * present, a secondary one. Other protocols, other source types, or a missing source write
 * nothing. Sources are matched to primary or secondary through the group's UUID list, so that list
 * must name sources that the group holds.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEp;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEpItem;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusProvider;
import com.cisco.ngfw.onbox.ssp.service.AAASettingService;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingSerializer extends NGFWJsonSerializer<AAASetting> {

	@Autowired
	AAASettingService aaaSettingService;

	protected static Logger logger = LoggerFactory.getLogger(AAASettingSerializer.class);
	
	/**
	 * Computed once when the instance is built, so every description this serializer writes
	 * carries that creation time, not the time of each write.
	 */
	private final String DEPLOYED_BY_FDM = this.getAAASSPDefaultDescription();
	/**
	 * Order values for the primary and secondary providers, kept as strings because the provider
	 * setters take strings.
	 */
	private static final String PRIMARY_SERVER_ORDER = "1";
	private static final String SECONDARY_SERVER_ORDER = "2";
	
	/**
	 * Protected and called from a field initializer, so a subclass can supply different
	 * description text.
	 */
	protected String getAAASSPDefaultDescription() {
		return "Deployed by FDM - " + Calendar.getInstance().getTime().toString();
	}
	
	
	/**
	 * All output for this type is produced in serializeWithType; this override writes nothing.
	 */
	@Override
	public void serialize(AAASetting value, JsonGenerator gen, SerializerProvider serializers) 
			throws IOException, JsonProcessingException {}
		
	@Override
	public void serializeWithType(AAASetting value, JsonGenerator gen, SerializerProvider serializers,
			TypeSerializer typeSer) throws IOException {

		// The existing chassis config is fetched and logged first, so the state about to be
		// overwritten is recorded in the logs.
		JsonNode originalJson = aaaSettingService.getJsonNodeFromChassis();
		logger.info(String.format("Previous authentication configuration on SSP to be overwritten: %s", originalJson.toString()));
		IdentitySourceBase identitySource = value.getIdentitySourceGroup();
		// Only SSH authentication settings are written to the chassis
		if (value != null && identitySource != null) {
			if (IdentitySourceProtocolType.SSH.equals(value.getProtocolType())) {
				
				// Local authentication clears RADIUS on the chassis; the return keeps the RADIUS
				// branch below from running.
				if (identitySource instanceof LocalIdentitySource) {
					JsonNode clearRadiusProvidersJson = sspObjectMapper.convertValue(clearAAARadiusEPForLocalAuth(), JsonNode.class);
					logger.info(String.format("Clearing RADIUS providers in authentication configuration on SSP: %s", clearRadiusProvidersJson.toString()));
					gen.writeObject(clearRadiusProvidersJson);
					return;
				} 
				
				// Any identity source that is neither local nor a RADIUS group falls through, and
				// no output is written.
				if (identitySource instanceof RadiusIdentitySourceGroup) {
					JsonNode updateRadiusProvidersJson = sspObjectMapper.convertValue(createAAARadiusEPFromAAASetting(value), JsonNode.class);
					// The generated configuration carries the decrypted RADIUS keys, so its content is not logged
					logger.info("Updating authentication configuration on SSP generated from SSH AAASetting");
					gen.writeObject(updateRadiusProvidersJson);
				}
			}
		}
	
	}
	
	/**
	 * Example: a group with maxFailedAttempts 3 whose primary has timeout 5 gives an item with
	 * retries "3" and timeout "5", plus a provider with order "1" and retries "3". The primary
	 * source must exist, because its timeout is read without a check.
	 */
	protected AAARadiusEp createAAARadiusEPFromAAASetting(AAASetting aaaSetting) {
		
		RadiusIdentitySourceGroup radiusIdentitySourceGroup = (RadiusIdentitySourceGroup) aaaSetting.getIdentitySourceGroup();
		List<RadiusIdentitySource> radiusIdentitySources = radiusIdentitySourceGroup.getRadiusIdentitySources();
		
		// Only a primary and one optional secondary (backup) identity source are used
		RadiusIdentitySource radiusIdentitySourcePrimary = getRadiusIdentitySourceFromGroupByIndex(radiusIdentitySourceGroup, 0);
		
		AAARadiusEp aaaRadiusEp = new AAARadiusEp();
		AAARadiusEpItem aaaRadiusEpItem = new AAARadiusEpItem();	
		aaaRadiusEpItem.setDescr(DEPLOYED_BY_FDM);
		aaaRadiusEpItem.setRetries(radiusIdentitySourceGroup.getMaxFailedAttempts().toString());
		aaaRadiusEpItem.setTimeout(radiusIdentitySourcePrimary.getTimeout().toString());
		aaaRadiusEpItem.addAaaRadiusProvider(createAAARadiusProvider(radiusIdentitySourcePrimary, PRIMARY_SERVER_ORDER, radiusIdentitySourceGroup.getMaxFailedAttempts().toString()));

		// The secondary is looked up by the second UUID. With three sources, providers get orders
		// 1 and 2, the warning is logged, and the third source is dropped.
		if (radiusIdentitySources.size() > 1) {
			RadiusIdentitySource radiusIdentitySourceSecondary = getRadiusIdentitySourceFromGroupByIndex(radiusIdentitySourceGroup, 1);
			aaaRadiusEpItem.addAaaRadiusProvider(createAAARadiusProvider(radiusIdentitySourceSecondary, SECONDARY_SERVER_ORDER, radiusIdentitySourceGroup.getMaxFailedAttempts().toString()));
			
			if (radiusIdentitySources.size() > 2) {
				logger.warn("AAASetting for external authentication for SSH protocol only supports a primary and secondary (backup) identity source server; currently setting contains more than two identity sources. " +
						"No action required; proceeding with syncing AAASettings while omitting usage of any additional servers");
			}
		} 	
		
		// The endpoint always carries exactly one item, wrapped in a fixed-size list.
		aaaRadiusEp.setAaaRadiusEp(Arrays.asList(aaaRadiusEpItem));
		return aaaRadiusEp;
	}
	
	/**
	 * Appends to the list that a new AAARadiusEp already holds, so that list must exist after
	 * construction. The item has only a description: no retries, no timeout and no providers,
	 * which is how local authentication replaces the RADIUS providers.
	 */
	protected AAARadiusEp clearAAARadiusEPForLocalAuth() {
		
		AAARadiusEp aaaRadiusEpLocal = new AAARadiusEp();
		AAARadiusEpItem aaaRadiusEpItemLocal = new AAARadiusEpItem();
		aaaRadiusEpItemLocal.setDescr(DEPLOYED_BY_FDM);
		aaaRadiusEpLocal.getAaaRadiusEp().add(aaaRadiusEpItemLocal);
		
		return aaaRadiusEpLocal;
	}
	
	
	/**
	 * The host serves as both the provider name and the dn suffix; host radius1 gives dn
	 * sys/radius/provider/radius1. Retries are taken from the group, and the timeout from this
	 * source.
	 */
	protected AAARadiusProvider createAAARadiusProvider(RadiusIdentitySource radiusIdentitySource, String order, String retries) {
		AAARadiusProvider aaaRadiusProvider = new AAARadiusProvider();
		aaaRadiusProvider.setName(radiusIdentitySource.getHost());
		aaaRadiusProvider.setAuthPort(radiusIdentitySource.getServerAuthenticationPort().toString());
		// The stored secret is decrypted, so the provider carries the plain key.
		aaaRadiusProvider.setKey(EncryptionUtil.decrypt(radiusIdentitySource.getServerSecretKey().toString()));
		aaaRadiusProvider.setDescr(DEPLOYED_BY_FDM);
		aaaRadiusProvider.setOrder(order);
		aaaRadiusProvider.setRetries(retries);
		aaaRadiusProvider.setTimeout(radiusIdentitySource.getTimeout().toString());
		aaaRadiusProvider.setDn("sys/radius/provider/"+radiusIdentitySource.getHost());
		return aaaRadiusProvider;
	}
	
	// Returns the source whose UUID sits at the given position of the group's UUID list
	protected RadiusIdentitySource getRadiusIdentitySourceFromGroupByIndex(RadiusIdentitySourceGroup radiusIdentitySourceGroup, int index) {
		// Walks the sources looking for the UUID at position index in the UUID list. get(index)
		// throws IndexOutOfBoundsException if the UUID list is shorter than index+1. If two
		// sources share that UUID, the first one wins.
		for (RadiusIdentitySource radiusIdentitySource : radiusIdentitySourceGroup.getRadiusIdentitySources()) {
			if (radiusIdentitySource.getUuid().equals(radiusIdentitySourceGroup.getRadiusIdentitySourceUuids().get(index))) {
				return radiusIdentitySource;
			}
		}
		// Null when no source has that UUID. The callers above use the result directly, so each
		// UUID they look up must belong to a source in the group.
		return null;
	}


}
