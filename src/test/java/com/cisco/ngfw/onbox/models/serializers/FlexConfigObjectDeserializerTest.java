/*
 * Checks that FlexConfigObjectDeserializer, registered on a plain ObjectMapper through a
 * SimpleModule, keeps reading the fields that follow an unknown one.
 */
package com.cisco.ngfw.onbox.models.serializers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FlexConfigObjectDeserializerTest {

    /** A field the reader does not know, holding an object, is passed over as a whole. */
    @Test
    void fieldsAfterAnUnknownObjectFieldAreRead() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
                .addDeserializer(FlexConfigObject.class, new FlexConfigObjectDeserializer()));
        // links is unknown and holds an object with its own field. lines comes after it, so lines
        // is read only if the whole links object, braces included, is stepped over.
        FlexConfigObject object = mapper.readValue("{\"name\":\"logging\",\"links\":{\"self\":\"1\"},"
                + "\"lines\":[\"logging enable\"]}", FlexConfigObject.class);
        // The single line must arrive intact as a one-element list.
        assertEquals(Arrays.asList("logging enable"), object.getLines());
    }
}
