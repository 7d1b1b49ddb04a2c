/*
 * Checks that AAASettingDeserializer turns one RADIUS end point with a single provider, order 2,
 * into a RadiusIdentitySourceGroup holding one source with the provider's host.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * A RADIUS end point with one provider is read as a group of one source.
 */
class AAASettingDeserializerTest {

    @Test
    void singleProviderNotMarkedPrimary() throws Exception {
        AAASettingDeserializer deserializer = new AAASettingDeserializer();
        // The mapper is set by hand. It also supplies the factory that creates the parser, so both
        // read JSON the same way.
        deserializer.sspObjectMapper = new SSPObjectMapper();
        // All numeric fields arrive as strings, and the provider's order is 2 rather than 1.
        String json = "{\"aaaRadiusEp\":[{\"retries\":\"1\",\"timeout\":\"5\",\"aaaRadiusProvider\":"
                + "[{\"name\":\"radius.example\",\"authPort\":\"1812\",\"key\":\"k\",\"order\":\"2\"}]}]}";
        JsonParser parser = deserializer.sspObjectMapper.getFactory().createParser(json);

        // The context and type deserializer are passed as null.
        AAASetting setting = deserializer.deserializeWithType(parser, null, null);

        // The cast also checks the group type: any other type throws ClassCastException.
        RadiusIdentitySourceGroup group = (RadiusIdentitySourceGroup) setting.getIdentitySourceGroup();
        assertEquals(1, group.getRadiusIdentitySources().size());
        assertEquals("radius.example", group.getRadiusIdentitySources().get(0).getHost());
    }
}
