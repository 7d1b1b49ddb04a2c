/*
 * Configures a Jackson module that fixes how model types are written to and read from JSON for the
 * UI. setupModule collects fixed serializers and deserializers for condition types, error
 * responses and encrypted strings. It installs bean serializer modifiers through the overridable
 * registerSerializers hook, adds more deserializers through registerExtraDeserializers, and trims
 * every incoming JSON string. Finally it hands everything to Jackson through
 * SimpleModule.setupModule. Subclasses change the output by overriding the hooks; the REST module
 * replaces registerSerializers entirely, which also skips registerExtraSerializers.
 */
package com.cisco.ngfw.onbox.rest.services.converters;

import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.serializers.DeploymentStatusSerializer;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringDeserializer;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringSerializer;
import com.cisco.ngfw.onbox.models.serializers.ErrorResponseSerializer;
import com.cisco.ngfw.onbox.models.serializers.FlexConfigObjectDeserializer;
import com.cisco.ngfw.onbox.models.serializers.SystemInformationSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.ProductivityConditionDeserializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.ProductivityConditionSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.RiskConditionDeserializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.RiskConditionSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.TypeConditionDeserializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.TypeConditionSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.UIContinentSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.UICountrySerializer;
import com.cisco.ngfw.onbox.models.serializers.ssl.SSLPolicyDeserializer;
import com.cisco.ngfw.onbox.models.serializers.ssl.UISSLPolicySerializer;
import com.cisco.ngfw.onbox.models.serializers.vpn.UISToSConnectionProfileSerializer;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.rest.models.ErrorResponse;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Module to register all the serializers for UI representations
 */
public class UISimpleModule extends SimpleModule {
    /**
     * Suppresses the serialVersionUID warning for the anonymous string deserializer below, whose
     * base class is Serializable.
     */
    @SuppressWarnings("serial")
    @Override
    public void setupModule(SetupContext context) {
        // Properties typed as Set are deserialized into a LinkedHashSet, so elements keep the
        // order they had in the JSON array.
        addAbstractTypeMapping(Set.class, LinkedHashSet.class);
        addSerializer(ProductivityCondition.class, new ProductivityConditionSerializer());
        addSerializer(RiskCondition.class, new RiskConditionSerializer());
        addSerializer(TypeCondition.class, new TypeConditionSerializer());
        // The raw casts bypass the generic type check on addSerializer for these two serializers.
        addSerializer(ErrorResponse.class, (JsonSerializer) new ErrorResponseSerializer());
        addSerializer(EncryptedString.class, (JsonSerializer) new EncryptedStringSerializer());
        // Modifiers are added straight to the context instead of being collected in the module, so
        // subclass overrides of this hook take effect at this call.
        registerSerializers(context);
        addDeserializer(ProductivityCondition.class, new ProductivityConditionDeserializer());
        addDeserializer(RiskCondition.class, new RiskConditionDeserializer());
        addDeserializer(TypeCondition.class, new TypeConditionDeserializer());
        addDeserializer(EncryptedString.class, (JsonDeserializer) new EncryptedStringDeserializer());
        addDeserializer(FlexConfigObject.class, new FlexConfigObjectDeserializer());
        // This subclass hook adds to the module's own deserializer list, which super.setupModule
        // below passes to the context.
        registerExtraDeserializers(context);
        // This deserializer will remove white space from both the left and right of strings.
        addDeserializer(String.class, new StdScalarDeserializer<String>(String.class) {
            @Override
            public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                return StringUtils.trim(p.getValueAsString());
            }
        });
        // Hands the serializers, deserializers and abstract type mapping collected by the add
        // calls above to the context.
        super.setupModule(context);
    }

    /**
     * Hook to register the object serializers with the module. By default will use UI
     * serializers
     * @param context module setup context to register the serializers
     */
    protected void registerSerializers(SetupContext context) {
        // Jackson passes each bean serializer it builds through this modifier. Only exact classes
        // match, so subclasses of the listed types keep their default serializer. The casts
        // require the incoming serializer to be a BeanSerializerBase.
        context.addBeanSerializerModifier(new BeanSerializerModifier() {
            @SuppressWarnings("unchecked")
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                if (beanDesc.getBeanClass().equals(DeploymentStatus.class)) {
                    return new DeploymentStatusSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(Continent.class)) {
                    return new UIContinentSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(Country.class)) {
                    return new UICountrySerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SToSConnectionProfile.class)) {
                    return new UISToSConnectionProfileSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SSLPolicy.class)) {
                    return new UISSLPolicySerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SystemInformation.class)) {
                    // Built with the same arguments that RESTSimpleModule uses.
                    return new SystemInformationSerializer((BeanSerializerBase) serializer, NameTransformer.NOP, false);
                }
                return serializer;
            }
        });
        // This is the only call to registerExtraSerializers, so a subclass that overrides
        // registerSerializers without calling super, as RESTSimpleModule does, also drops the
        // extra modifier.
        registerExtraSerializers(context);
    }

    /**
     * Hook to register extra deserializers in subclasses
     * @param context setup context, can be used to register the deserializers
     */
    protected void registerExtraDeserializers(SetupContext context) {
        // RESTSimpleModule does not override this hook, so REST input uses this same SSLPolicy
        // deserializer.
        addDeserializer(SSLPolicy.class, new SSLPolicyDeserializer());
    }
    /**
     * Hook to register any extra serializers depending on the representation of the subclasses
     * @param context setup context, can be used to register the serializers
     */
    protected void registerExtraSerializers(SetupContext context) {
        // This is a second modifier on the context. Jackson chains modifiers, handing each one the
        // serializer another returned, so for SSLPolicy this wrapper and the one in
        // registerSerializers end up one around the other's result.
        context.addBeanSerializerModifier(new BeanSerializerModifier() {
            @SuppressWarnings("unchecked")
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                if (beanDesc.getBeanClass().equals(SSLPolicy.class)) {
                    return new UISSLPolicySerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                }
                // All other types pass through unchanged.
                return serializer;
            }
        });
    }
}
