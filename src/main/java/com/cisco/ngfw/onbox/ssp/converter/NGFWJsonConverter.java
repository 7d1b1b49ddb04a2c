package com.cisco.ngfw.onbox.ssp.converter;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.ssp.deserializer.SSPDeserializerFactory;
import com.cisco.ngfw.onbox.ssp.models.SSPEntity;
import com.cisco.ngfw.onbox.ssp.serializer.SSPSerializerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.PostConstruct;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Custom json converter that is used for mapping custom request and response (de)serializers for all device settings. This class extends retrofit converter
 * factory. Converter is used before and after http request is called by retrofit api client.
 * Generic functionality is delegated to NGFWResponseBodyConverter and NGFWRequestBodyConverter that contains logic which is common for all types of deserializer and
 * serializer. T is down type and S is sub type ( see device settings deserializer classes to understand up and down logic ).
 */

@Component
@Scope("prototype")
public class NGFWJsonConverter<S extends SSPEntity, T extends Entity> extends Converter.Factory {

    private final Class<T> destType; //type for what deserializer will return
    private final Class<S> sspType;  //type for what serializer expects

    public NGFWJsonConverter(Class<T> destType, Class<S> sspType) {
        this.destType = destType;
        this.sspType = sspType;
    }

    @Autowired
    SSPObjectMapper mapper;

    @Autowired
    SSPSerializerFactory sspSerializerFactory;

    @Autowired
    SSPDeserializerFactory sspDeserializerFactory;

    @PostConstruct
    public void initNGFWJsonConverter() {
        SimpleModule module = new SimpleModule();
        //below types (de)serializers are bind to ssp object mapper
        module.addSerializer(destType, sspSerializerFactory.get(destType));
        module.addDeserializer(destType, sspDeserializerFactory.get(destType));
        // The module is registered on the injected mapper, so its (de)serializers for destType
        // apply to every user of that mapper, not just this converter.
        mapper.registerModule(module);
    }

    /**
     * Factory method provides ResponseBodyConverter for device setting classes. In here it wrap custom entity deserializers and return converter.  This converter handle
     * json stream until object mapper deserialization is finished. It will close stream and return down entity type that invoker expect ( that logic is implemented in
     * NGFWResponseBodyConverter).
     * @param type          Type of returned entity/pojo that mapper need to deserialize in.
     * @param annotations   Annotation that is attached to mapper object
     * @param retrofit      Not used in this implementation
     * @return              Instance of NGFWResponseBodyConverter
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // JsonNode and sspType get raw mapping; any other type, whatever it is, is read as
        // destType through the custom deserializer.
        if(type == JsonNode.class) {
            return new NGFWResponseBodyConverter<JsonNode>(mapper,  JsonNode.class);
        }

        else if (type == sspType) {
            return new NGFWResponseBodyConverter<S>(mapper, sspType);
        }

        // The requested type is ignored here, so a call declaring some other return type still
        // gets a destType instance.
        return new NGFWResponseBodyConverter<T>(mapper, destType);
    }

    /**
     * Factory method for serializer. In here it creates NGFWRequestBodyConverter converter (nothing interesting about that converter as is self explained name)
     * @param type                  Object that mapper is serialized from
     * @param parameterAnnotations  Parameter annotation
     * @param methodAnnotations     Method annotation
     * @param retrofit              Not used in this implementation
     * @return                      Instance of NGFWRequestBodyConverter
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The same converter is used for every request type; serialization relies on the mapper's
        // registered serializer for the body's class.
        return new NGFWRequestBodyConverter<T>(mapper);
    }
}
