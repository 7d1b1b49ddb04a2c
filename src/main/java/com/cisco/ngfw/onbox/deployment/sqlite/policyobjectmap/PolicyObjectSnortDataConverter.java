/*
 * Produces the extra-data string for an entity by picking a converter from its exact runtime
 * class. Country entities get a JSON object holding their code. Every other class falls through to
 * the default converter, which returns an empty string.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Country;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * This class is responsible for converting extra data of entity into JSON, to store in SQLite database
 * PolicyObjectInfo table
 */
public class PolicyObjectSnortDataConverter  {

    private static EntityConverter defaultConverter = new EntityConverter() {};

    private static Map<Class, EntityConverter> converters = new HashMap<Class, EntityConverter>() {{
        put(Country.class, new CountryConverter());
    }};

    public static String convert(@NotNull ConfigEntity entity) {
        EntityConverter converter = getConverter(entity.getClass());
        return converter.convertExtraData(entity);
    }

    private static EntityConverter getConverter(Class entityClass) {
        // Lookup is by exact class, so a subclass of Country gets the default converter.
        return converters.containsKey(entityClass) ? converters.get(entityClass) : defaultConverter;
    }

    private interface EntityConverter<T extends ConfigEntity> {
        default String convertExtraData(T entity){
            return "";
        }
    }

    private static class CountryConverter implements EntityConverter<Country>{

        @Override
        public String convertExtraData(Country entity) {
            // The code is inserted without quotes, so a code of 5 yields {"code":5}, and a null
            // code becomes the text null.
            return String.format("{\"code\":%s}", entity.getCode() + "");
        }
    }

}
