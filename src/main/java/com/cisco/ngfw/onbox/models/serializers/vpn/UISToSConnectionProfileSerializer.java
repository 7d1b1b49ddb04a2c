/*
 * Writes a site-to-site connection profile as unwrapped JSON fields inside an enclosing object,
 * setting each key and value by hand in a fixed order instead of using the wrapped bean
 * serializer's property list. serializeFields goes through the IKEv1 settings, then the IKEv2
 * settings, the network and interface lists, the backup peers, and finally the lifetime,
 * Diffie-Hellman, NAT-exempt and connection-type fields. Pre-shared keys go through
 * serializePasswordField and list elements through serializeObject. Subclasses can replace both of
 * these protected hooks. Most nullable values are written as explicit JSON nulls so that their
 * keys stay present, but id and version are left out when null.
 */
package com.cisco.ngfw.onbox.models.serializers.vpn;

import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes site-to-site profiles field by field so pre-shared keys are masked and nested items go
 * through serializeObject.
 */
public class UISToSConnectionProfileSerializer extends UnwrappingBeanSerializer {
    /**
     * Static logger shared by all instances. Debug lines mark the start and end of each bean, and
     * the error line records a failure before it is rethrown.
     */
    private static Logger logger = LoggerFactory.getLogger(UISToSConnectionProfileSerializer.class);

    /**
     * Key names shared by the profile and each backup peer object, so both spell the certificate
     * fields the same way.
     */
    public static final String IKEV1_ID_CERTIFICATE = "ikev1IDCertificate";
    public static final String IKEV2_ID_CERTIFICATE = "ikev2IDCertificate";
    
    /**
     * The field names written in serializeFields are literals, so this transformer does not rename
     * them.
     */
    public UISToSConnectionProfileSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }
    /**
     * Returns this subclass rather than the base unwrapping serializer, so unwrapping again still
     * masks keys and keeps the explicit field order.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        // Passing this serializer as the source carries its configuration into the new instance.
        return new UISToSConnectionProfileSerializer(this, transformer);
    }

    /**
     * Writes fields only, with no start or end object tokens, because an unwrapping serializer
     * runs inside an object the enclosing serializer has already opened.
     */
    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // Any exception is logged and rethrown, so the request fails rather than returning partly
        // written output.
        try {
            // A null bean writes no fields at all, leaving the enclosing object without any
            // profile keys.
            if (bean != null){
                logger.debug("Serializing SToSConnectionProfile bean ");
                // Any bean that is not an SToSConnectionProfile fails this cast, and the exception
                // reaches the catch below.
                SToSConnectionProfile profile = (SToSConnectionProfile)bean;
                // The name, like remotePeerIpAddress later, uses writeStringField, which writes a
                // JSON null for a null string.
                gen.writeStringField("name", profile.getName());
                // Writes the output target's text form to the debug log.
                logger.debug(gen.getOutputTarget().toString());
                // The JSON key is "type", but the value comes from getKind.
                gen.writeStringField("type", profile.getKind());
                // Unlike the other nullable fields, id and version are left out entirely when null
                // rather than written as null.
                if (profile.getUuid() != null) {
                    gen.writeStringField("id", profile.getUuid());
                }
                if (profile.getVersion() != null) {
                    gen.writeStringField("version", profile.getVersion());
                }
                //IkeV1 Section
                gen.writeBooleanField("ikev1Enabled", profile.getIkev1Enabled());
                // A null auth method is written as a JSON null.
                if (profile.getIkev1AuthMethod() != null) {
                    // Enum constants are written by name(), so renaming a constant changes the
                    // JSON value.
                    gen.writeStringField("ikev1AuthMethod", profile.getIkev1AuthMethod().name());
                } else {
                    gen.writeNullField("ikev1AuthMethod");
                }

                // The certificate object goes straight to the generator's writeObject, not through
                // the serializeObject hook.
                if (profile.getIkev1IDCertificate() != null) {
                    gen.writeObjectField(IKEV1_ID_CERTIFICATE, profile.getIkev1IDCertificate());
                } else {
                    gen.writeNullField(IKEV1_ID_CERTIFICATE);
                }
                // The IKEv1 key is passed through the masking hook and is never written as plain
                // text.
                serializePasswordField(profile.getIkev1PreSharedKey(), "ikev1PreSharedKey", gen);
                // A null list becomes a JSON null, while an empty list becomes an empty array.
                if (profile.getIkev1Proposals() != null){
                    gen.writeArrayFieldStart("ikev1Proposals");
                    for (IkevOneProposal proposal : profile.getIkev1Proposals()){
                        // Each proposal goes through the overridable hook so subclasses can change
                        // how elements are written.
                        serializeObject(proposal, gen);
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("ikev1Proposals");
                }

                // IkeV2 Section
                gen.writeBooleanField("ikev2Enabled", profile.getIkev2Enabled());
                if (profile.getIkev2AuthMethod() != null) {
                    gen.writeStringField("ikev2AuthMethod", profile.getIkev2AuthMethod().name());
                } else {
                    gen.writeNullField("ikev2AuthMethod");
                }
                if (profile.getIkev2IDCertificate() != null) {
                    gen.writeObjectField(IKEV2_ID_CERTIFICATE, profile.getIkev2IDCertificate());
                } else {
                    gen.writeNullField(IKEV2_ID_CERTIFICATE);
                }
                // The local and remote IKEv2 keys are masked independently, so one can be null
                // while the other shows the mask.
                serializePasswordField(profile.getIkev2LocalPreSharedKey(), "ikev2LocalPreSharedKey", gen);
                serializePasswordField(profile.getIkev2RemotePeerPreSharedKey(), "ikev2RemotePeerPreSharedKey", gen);
                if (profile.getIkev2Proposals() != null){
                    gen.writeArrayFieldStart("ikev2Proposals");
                    for (IkevTwoProposal proposal : profile.getIkev2Proposals()){
                        serializeObject(proposal, gen);
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("ikev2Proposals");
                }
                // The local and remote network lists follow the same null-or-array pattern as the
                // proposal lists.
                if (profile.getLocalNetworks() != null){
                    gen.writeArrayFieldStart("localNetworks");
                    for (NetworkObjectBase network : profile.getLocalNetworks()){
                        serializeObject(network, gen);
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("localNetworks");
                }
                if (profile.getRemoteNetworks() != null){
                    gen.writeArrayFieldStart("remoteNetworks");
                    for (NetworkObjectBase network : profile.getRemoteNetworks()){
                        serializeObject(network, gen);
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("remoteNetworks");
                }
                // Outside interfaces are written like the other lists; a null list is written as a
                // JSON null.
                if (profile.getOutsideInterfaces() != null){
                    gen.writeArrayFieldStart("outsideInterfaces");
                    for (InterfaceBase intf : profile.getOutsideInterfaces()){
                        serializeObject(intf, gen);
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("outsideInterfaces");
                }
               
                // Boolean fields are unboxed by writeBooleanField, so a null value throws here.
                gen.writeBooleanField("rriEnabled", profile.getRriEnabled());
                gen.writeBooleanField("dynamicRRIEnabled", profile.getDynamicRRIEnabled());
                gen.writeBooleanField("staticVTIEnabled", profile.getStaticVTIEnabled());
                // Written with writeStringField, so a null address becomes a JSON null.
                gen.writeStringField("remotePeerIpAddress", profile.getRemotePeerIpAddress());
                // BackupPeers
                if (profile.getRemoteBackupPeers() != null){
                    gen.writeArrayFieldStart("remoteBackupPeers");
                    for (BackupPeer backupPeer : profile.getRemoteBackupPeers()){
                        // Each backup peer is written inline with masked keys, not through
                        // serializeObject.
                        gen.writeStartObject();
                        gen.writeStringField("peerIpAddress", backupPeer.getPeerIpAddress());
                        // Backup peer keys use the same masking hook as the profile's own keys.
                        serializePasswordField(backupPeer.getIkev1PreSharedKey(), "ikev1PreSharedKey", gen);
                        serializePasswordField(backupPeer.getIkev2LocalPreSharedKey(), "ikev2LocalPreSharedKey", gen);
                        serializePasswordField(backupPeer.getIkev2RemotePeerPreSharedKey(), "ikev2RemotePeerPreSharedKey", gen);
                        if (backupPeer.getIkev1IDCertificate() != null) {
                            gen.writeObjectField(IKEV1_ID_CERTIFICATE, backupPeer.getIkev1IDCertificate());
                        } else {
                            gen.writeNullField(IKEV1_ID_CERTIFICATE);
                        }

                        if (backupPeer.getIkev2IDCertificate() != null) {
                            gen.writeObjectField(IKEV2_ID_CERTIFICATE, backupPeer.getIkev2IDCertificate());
                        } else {
                            gen.writeNullField(IKEV2_ID_CERTIFICATE);
                        }
                        // For backup peers, the kind is written last, after the certificates,
                        // unlike its early position in the profile.
                        gen.writeStringField("type", backupPeer.getKind());
                        gen.writeEndObject();
                    }
                    gen.writeEndArray();
                } else {
                    gen.writeNullField("remoteBackupPeers");
                }
                gen.writeBooleanField("isRemotePeerIpDynamic", profile.getIsRemotePeerIpDynamic());
                // Both lifetime values are written even when ipsecLifetimeUnlimited is true.
                gen.writeNumberField("ipsecLifetimeInSeconds", profile.getIpsecLifetimeInSeconds());
                gen.writeNumberField("ipsecLifetimeInKiloBytes", profile.getIpsecLifetimeInKiloBytes());
                gen.writeBooleanField("ipsecLifetimeUnlimited", profile.getIpsecLifetimeUnlimited());
                if (profile.getDiffieHellmanGroup() != null) {
                    // This field uses toString() rather than name(), so the value's own text form
                    // is written.
                    gen.writeStringField("diffieHellmanGroup", profile.getDiffieHellmanGroup().toString());
                }else {
                    gen.writeNullField("diffieHellmanGroup");
                }
                if (profile.getInterfaceForNatExempt() != null) {
                    // The NAT-exempt interface bypasses serializeObject and is always written with
                    // the generator's default handling.
                    gen.writeObjectField("interfaceForNatExempt", profile.getInterfaceForNatExempt());
                }else {
                    gen.writeNullField("interfaceForNatExempt");
                }
                if (profile.getConnectionType() != null) {
                    // The connection type is written by enum name, and null stays a JSON null.
                    gen.writeStringField("connectionType", profile.getConnectionType().name());
                } else {
                    gen.writeNullField("connectionType");
                }
                
                logger.debug("Done serializing SToSConnectionProfile bean");
            }
        } catch (Exception jsonGenEx) {
            // The error log holds the whole stack trace before the exception goes back to the
            // caller.
            logger.error("There was a exception while serializing SToSConnectionProfile bean ", jsonGenEx);
            // Java's precise rethrow allows this under the IOException signature, because the try
            // block throws only IOException or unchecked exceptions.
            throw jsonGenEx;
        }
    }

    /**
     * Subclasses override this to change how keys appear; a null key stays a JSON null so the key
     * is always present.
     */
    protected void serializePasswordField(String password, String fieldName, JsonGenerator gen) throws IOException {
        // Passwords are written masked.
        if (password!=null){
            // The mask has a fixed length, so the output does not show how long the key is.
            gen.writeStringField(fieldName, "*********");
        }else {
            // A null key stays a JSON null, which tells an unset key apart from a set but hidden
            // one.
            gen.writeNullField(fieldName);
        }
    }

    /**
     * Serialize object
     * This method can be overridden by subclasses if the object needs to be serialized differently
     * @param bean - object to serialize
     * @param gen - JsonGenerator
     * @throws IOException
     */
    protected void serializeObject(Object bean, JsonGenerator gen) throws IOException {
        // By default, the generator picks the serializer for the bean's runtime type.
        gen.writeObject(bean);
    }

}
