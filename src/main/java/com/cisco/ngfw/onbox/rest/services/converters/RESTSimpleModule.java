/*
 * Swaps in REST-specific JSON serializers for a fixed set of model classes by registering one
 * Jackson bean serializer modifier. It overrides the UI module's registerSerializers hook, so
 * UISimpleModule.setupModule still registers the shared serializers and all deserializers, then
 * calls this version instead of the UI one. This override calls neither super nor
 * registerExtraSerializers, so none of the UI modifiers are installed. The site-to-site profile
 * serializer comes from an overridable method so that a subclass can substitute its own.
 */
package com.cisco.ngfw.onbox.rest.services.converters;

import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.serializers.BreakHAStatusSerializer;
import com.cisco.ngfw.onbox.models.serializers.CustomRulesFileImportImmediateSerializer;
import com.cisco.ngfw.onbox.models.serializers.DeploymentStatusSerializer;
import com.cisco.ngfw.onbox.models.serializers.SystemInformationSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.RESTContinentSerializer;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.RESTCountrySerializer;
import com.cisco.ngfw.onbox.models.serializers.ssl.RESTSSLPolicySerializer;
import com.cisco.ngfw.onbox.models.serializers.vpn.RESTSToSConnectionProfileSerializer;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.rest.serializers.RESTEntitySerializer;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

/**
 * Module to register all the serializers for rest representations
 */
public class RESTSimpleModule extends UISimpleModule {

    @Override
    protected void registerSerializers(SetupContext context) {
        // Jackson calls this modifier each time it builds a bean serializer and passes in the
        // default serializer it built; returning that serializer unchanged keeps the default
        // output.
        context.addBeanSerializerModifier(new BeanSerializerModifier() {

            @SuppressWarnings("unchecked")
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                // These tests are exact class matches, so a subclass of a listed class does not
                // match them. Each wrapper gets the default serializer plus NameTransformer.NOP,
                // which leaves property names unchanged. The casts require the incoming serializer
                // to be a BeanSerializerBase and throw ClassCastException otherwise.
                if (beanDesc.getBeanClass().equals(DeploymentStatus.class)) {
                    return new DeploymentStatusSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(BreakHAStatus.class)) {
                    return new BreakHAStatusSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(CustomRulesFileImportImmediate.class)) {
                    return new CustomRulesFileImportImmediateSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(Continent.class)) {
                    return new RESTContinentSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SToSConnectionProfile.class)) {
                    // This case goes through a protected method so that UnmaskedRESTSimpleModule
                    // can return its unmasked profile serializer while reusing the rest of this
                    // chain.
                    return getSToSConnectionProfileSerializer(serializer);
                } else if (beanDesc.getBeanClass().equals(Country.class)) {
                    return new RESTCountrySerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SSLPolicy.class)) {
                    return new RESTSSLPolicySerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
                } else if (beanDesc.getBeanClass().equals(SystemInformation.class)) {
                    return new SystemInformationSerializer((BeanSerializerBase) serializer, NameTransformer.NOP, false);
                } else if (ConfigEntity.class.isAssignableFrom(beanDesc.getBeanClass()) || ManagementEntity.class.isAssignableFrom(beanDesc.getBeanClass())) {
                    return new RESTEntitySerializer((BeanSerializerBase) serializer);
                }
                // Types that match none of the tests keep the serializer Jackson built.
                return serializer;
            }
        });
    }

    /**
     *
     * @param serializer from base class
     * @return serializer to be used according to the derived class
     */
    @SuppressWarnings("unchecked")
    protected JsonSerializer<?> getSToSConnectionProfileSerializer(JsonSerializer<?> serializer) {
        // This is the default REST choice; its argument is the bean serializer Jackson built for
        // SToSConnectionProfile.
        return new RESTSToSConnectionProfileSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
    }
}
