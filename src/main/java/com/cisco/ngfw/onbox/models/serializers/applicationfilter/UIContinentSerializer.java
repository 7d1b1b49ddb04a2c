/*
 * Writes a Continent for UI output as one object holding its id, code, expanded name, deprecated
 * flag, its countries in full, their numeric codes and its kind. Two static maps, built once from
 * parallel arrays, translate between short continent codes and full names. serializeFields uses
 * the short-to-full direction, while getShortNameFromFullName offers the reverse to callers.
 * Countries are written by a UICountrySerializer built from the same source and name transformer.
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Serializes a continent, with its countries, for the UI
public class UIContinentSerializer extends UnwrappingBeanSerializer {
    private static Map<String, String> continentShortToFullNameMap = new HashMap<String, String>();
    private static Map<String, String> continentFullToShortNameMap = new HashMap<String, String>();
    /**
     * The two arrays are paired by index, so they must keep the same length and order: "au" pairs
     * with "Australia" because both sit at index 2.
     */
    private static final String[] SHORTCONTINENTNAME = {"af", "an", "au", "as", "eu", "na", "sa"};
    private static final String[] FULLCONTINENTNAME = {"Africa", "Antarctica", "Australia", "Asia", "Europe", "North America", "South America"};

    static {
        for (int i = 0; i < SHORTCONTINENTNAME.length; i++) {
            continentShortToFullNameMap.put(SHORTCONTINENTNAME[i], FULLCONTINENTNAME[i]);
            continentFullToShortNameMap.put(FULLCONTINENTNAME[i], SHORTCONTINENTNAME[i]);
        }
    }

    public static String getShortNameFromFullName(String fullName) {
        // The lookup is exact and case-sensitive: "Europe" gives "eu", while "europe" or an
        // unknown name gives null.
        return fullName == null ? null : continentFullToShortNameMap.get(fullName);
    }

    private UICountrySerializer uiCountrySerializer;

    public UIContinentSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
        this.uiCountrySerializer = new UICountrySerializer(src, transformer);
    }

    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        // this is passed as the source, so the new instance also builds its own country serializer
        // from it.
        return new UIContinentSerializer(this, transformer);
    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {

        Continent continent = (Continent) bean;

        boolean useObject = false;

        if (!gen.getOutputContext().inObject()) {
            gen.writeStartObject();
            useObject = true;
        }

        gen.writeStringField("id", continent.getUuid());
        gen.writeNumberField("code", continent.getCode());
        gen.writeStringField("name", convertContinentName(continent.getName()));

        if (continent.getDeprecated() != null) {
            gen.writeBooleanField("deprecated", continent.getDeprecated());
        } else {
            gen.writeNullField("deprecated");
        }

        gen.writeFieldName("countries");
        gen.writeStartArray();
        Set<Country> countries = continent.getCountries();
        // Countries without a uuid are left out of the array; each one that is kept is written
        // inside the array by the country serializer.
        for (Country country : countries) {
            if (country.getUuid() != null) {
                this.uiCountrySerializer.serializeFields(country, gen, serializers);
            }
        }
        gen.writeEndArray();

        gen.writeArrayFieldStart("countryCodes");
        // Null codes are dropped, so the codes 4, null and 8 are written as [4,8].
        for (Integer code : continent.getCountryCodes()) {
            if (code != null) {
                gen.writeNumber(code);
            }
        }
        gen.writeEndArray();

        gen.writeStringField("type", continent.getKind());
        if (useObject) {
            gen.writeEndObject();
        }

    }

    /**
     * Known short codes are expanded, so "sa" becomes "South America"; any other value, including
     * a full name or null, is returned unchanged.
     */
    protected String convertContinentName(String continent) {
        if (continentShortToFullNameMap.containsKey(continent)) {
            return continentShortToFullNameMap.get(continent);
        }
        return continent;
    }
}
