package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEp;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEpItem;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusProvider;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deserializer class that maps AAARadiusEp from the RemoteFull mass GET call into one or more AAASettings NGFW object.
 * This conversion is done to align the object models within NGFW to the SSP API while still making data available to NGFW UI.
 */
@Component
public class AAASettingDeserializer extends JsonDeserializer<AAASetting> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    //Static values needed for data conversion/copying
    private static final String PRIMARY_ORDER = "1";
    private static final String SECONDARY_ORDER = "2";
    private static final String GENERATED_FROM_SSP_OBJECT = "Generated from SSP Object";

    protected static Logger logger = LoggerFactory.getLogger(AAASettingDeserializer.class);

    @Override
    public AAASetting deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Since we rely on mapping to true PolyType implementations even when the specified javaType is an PolyType, we cannot call deserialize without a type
        return null;
    }

    @Override
    public AAASetting deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
        AAARadiusEp aaaRadiusEp = sspObjectMapper.readValue(p, AAARadiusEp.class);

        // Only the first item is used; an empty item list makes get(0) throw
        // IndexOutOfBoundsException.
        AAARadiusEpItem aaaRadiusEpItem = aaaRadiusEp.getAaaRadiusEp().get(0); //AAARadiusEp always contains one AAARadiusEpItem
        List<AAARadiusProvider> aaaRadiusProviders = aaaRadiusEpItem.getAaaRadiusProvider();

        if(aaaRadiusProviders != null && (aaaRadiusProviders.size() != 0)) {
            //There can only be one SSPEP setting with shellPassword and enablePassword, so NGFW can only support this partial set of Deserialized RADIUS objects
            AAASetting aaaSettingSSH = new AAASetting();
            aaaSettingSSH.setName("SSH"+" - "+GENERATED_FROM_SSP_OBJECT);
            aaaSettingSSH.setProtocolType(IdentitySourceProtocolType.SSH);

            //Everything intended for AAARadiusEpItem added to RadiusIdentitySourceGroup
            RadiusIdentitySourceGroup radiusIdentitySourceGroup = new RadiusIdentitySourceGroup();
            radiusIdentitySourceGroup.setName(GENERATED_FROM_SSP_OBJECT);
            // Retries becomes the failed-attempt limit; a non-numeric value throws
            // NumberFormatException and aborts the whole read.
            radiusIdentitySourceGroup.setMaxFailedAttempts(Integer.valueOf(aaaRadiusEpItem.getRetries()));
            radiusIdentitySourceGroup.setRadiusIdentitySources(new ArrayList<>());
            radiusIdentitySourceGroup.setRadiusIdentitySourceUuids(new ArrayList<>(2));

            //Create the Primary AAARadiusProvider object
            //Account for case where the AAARadiusProviders aren't ordered in primary/secondary ordinal positions
            AAARadiusProvider aaaRadiusProviderPrimary = (aaaRadiusProviders.size() == 1 || PRIMARY_ORDER.equals(aaaRadiusProviders.get(0).getOrder())) ? aaaRadiusProviders.get(0): aaaRadiusProviders.get(1);
            RadiusIdentitySource radiusIdentitySourcePrimary = createRadiusIdentitySourceFromSSPModels(aaaRadiusProviderPrimary, aaaRadiusEpItem);
            radiusIdentitySourceGroup.getRadiusIdentitySources().add(radiusIdentitySourcePrimary);
            radiusIdentitySourceGroup.getRadiusIdentitySourceUuids().add(radiusIdentitySourcePrimary.getUuid());

            //List of AAARadiusProviders might contain a secondary server...
            if(aaaRadiusProviders.size() > 1) {
                // With two providers both marked the same order, this picks item 1 again, so
                // primary and secondary can be the same provider.
                AAARadiusProvider aaaRadiusProviderSecondary = SECONDARY_ORDER.equals(aaaRadiusProviders.get(0).getOrder()) ? aaaRadiusProviders.get(0): aaaRadiusProviders.get(1);
                RadiusIdentitySource radiusIdentitySourceSecondary = createRadiusIdentitySourceFromSSPModels(aaaRadiusProviderSecondary, aaaRadiusEpItem);
                radiusIdentitySourceGroup.getRadiusIdentitySources().add(radiusIdentitySourceSecondary);
                radiusIdentitySourceGroup.getRadiusIdentitySourceUuids().add(radiusIdentitySourceSecondary.getUuid());

                // Providers past the second are dropped, but only after a warning; the result
                // still holds at most two sources.
                if(aaaRadiusProviders.size() > 2) {
                    logger.warn("We only expect AAARadiusEps with two aaaRadiusProviders; value provided contains more than two RADIUS providers. No action required; proceeding with creating AAASettings while omitting any additional servers");
                }
            }

            //Add the RadiusIdentitySourceGroup into the final output AAASetting above
            aaaSettingSSH.setIdentitySourceGroup(radiusIdentitySourceGroup);
            return aaaSettingSSH;
        }
        else {
            //At minimum, NGFW expects to see 1 AAARadiusProvider - if not present, don't create the AAASetting object and log an error
            logger.error("SSH AAASetting does not contain RADIUS providers; unable to create a AAASetting without providers");
            // Null rather than an exception, so callers must handle a missing AAASetting when no
            // providers are returned.
            return null;
        }
    }

	/**
	 * Helper function that consumes data from AAARadiusProvider objects in the input
	 * SSP Object and uses them to create and instantiate a RadiusIdentitySource
	 * object
	 *
	 * @param aaaRadiusProvider AAARadiusProvider object in the response body
	 * @param aaaRadiusEp       Aggregated object represents attributes common to all
	 *                          found in the response body
	 * @return RadiusIdentitySource object
	 */
	protected RadiusIdentitySource createRadiusIdentitySourceFromSSPModels(AAARadiusProvider aaaRadiusProvider,
			AAARadiusEpItem aaaRadiusEp) {
		RadiusIdentitySource radiusIdentitySource = new RadiusIdentitySource();
		radiusIdentitySource.setName(GENERATED_FROM_SSP_OBJECT);
		radiusIdentitySource.setHost(aaaRadiusProvider.getName());
		// Port and timeout are strings in the SSP model; a non-numeric value throws
		// NumberFormatException.
		radiusIdentitySource.setServerAuthenticationPort(Integer.valueOf(aaaRadiusProvider.getAuthPort()));
		radiusIdentitySource.setServerSecretKey(new EncryptedString(aaaRadiusProvider.getKey()));
		radiusIdentitySource.setDescription(GENERATED_FROM_SSP_OBJECT);
		radiusIdentitySource.setTimeout(Integer.valueOf(aaaRadiusEp.getTimeout()));
		// A fresh UUID is made on every read, so the same provider gets a different UUID each time
		// it is deserialized.
		radiusIdentitySource.setUuid(UUIDUtils.generateUuid());

		return radiusIdentitySource;
	}
}
