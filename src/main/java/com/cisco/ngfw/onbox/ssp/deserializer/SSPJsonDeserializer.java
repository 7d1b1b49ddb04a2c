/*
 * Jackson calls deserialize wherever an SSPJson is expected. The parser reads the whole current
 * value as a tree, and the tree's toString gives back JSON text, so the exact input spacing is not
 * kept.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Spring bean that keeps an SSP response as its raw JSON text, the counterpart of SSPJsonSerializer.
 */
@Component
public class SSPJsonDeserializer extends JsonDeserializer<SSPJson> {

    @Override
    public SSPJson deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return new SSPJson(p.readValueAsTree().toString());
    }
}
