/*
 * Writes the fields of an ExternalCACertificate into a JSON object the caller has already opened;
 * serialize never starts or ends an object itself. The public constants hold the output key names.
 * The certificate body and private key are replaced by a fixed mask, and the pass phrase is
 * written as null. Each descriptive field goes through writeOptionalStringField, so its key
 * appears even when the value is missing. A null certificate writes nothing, which leaves the
 * caller's object without any of these keys.
 */
package com.cisco.ngfw.onbox.models.serializers.certs;

import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class CertificateSerializer {
    public static final String UUID = "id";
    public static final String VERSION = "version";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String CERT = "cert";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String PASS_PHRASE = "passPhrase";
    public static final String ISSUER_COMMON_NAME = "issuerCommonName";
    public static final String ISSUER_COUNTRY = "issuerCountry";
    public static final String ISSUER_LOCALITY = "issuerLocality";
    public static final String ISSUER_ORG = "issuerOrganization";
    public static final String ISSUER_ORG_UNIT = "issuerOrganizationUnit";
    public static final String ISSUER_STATE = "issuerState";
    public static final String SUBJECT_COMMON_NAME = "subjectCommonName";
    public static final String SUBJECT_COUNTRY = "subjectCountry";
    public static final String SUBJECT_DN = "subjectDistinguishedName";
    public static final String SUBJECT_LOCALITY = "subjectLocality";
    public static final String SUBJECT_ORG = "subjectOrganization";
    public static final String SUBJECT_ORG_UNIT = "subjectOrganizationUnit";
    public static final String SUBJECT_STATE = "subjectState";
    public static final String VALIDITY_START_DATE = "validityStartDate";
    public static final String VALIDITY_END_DATE = "validityEndDate";


    /**
     * The generator must already be inside an object, because every call writes a name and value
     * pair. At the root or inside an array, Jackson rejects the first field name.
     */
    public static void serialize(ExternalCACertificate certificateEntity, JsonGenerator gen,
                                 SerializerProvider serializers) throws IOException {
        if (certificateEntity !=null) {
            gen.writeStringField(UUID, certificateEntity.getUuid());
            gen.writeStringField(VERSION, certificateEntity.getVersion());
            gen.writeStringField(TYPE, certificateEntity.getKind());
            gen.writeStringField(NAME, certificateEntity.getName());
            // The stored certificate and key values are not read here; both keys carry the same
            // mask string in every output.
            gen.writeStringField(CERT, "*********");
            gen.writeStringField(PRIVATE_KEY, "*********");
            // The pass phrase key stays in the output but always has a null value.
            gen.writeNullField(PASS_PHRASE);
            writeOptionalStringField(ISSUER_COMMON_NAME, certificateEntity.getIssuerCommonName(), gen);
            writeOptionalStringField(ISSUER_LOCALITY, certificateEntity.getIssuerLocality(), gen);
            writeOptionalStringField(ISSUER_COUNTRY, certificateEntity.getIssuerCountry(), gen);
            writeOptionalStringField(ISSUER_STATE, certificateEntity.getIssuerState(), gen);
            writeOptionalStringField(ISSUER_ORG, certificateEntity.getIssuerOrganization(), gen);
            writeOptionalStringField(ISSUER_ORG_UNIT, certificateEntity.getIssuerOrganizationUnit(), gen);
            writeOptionalStringField(SUBJECT_COMMON_NAME, certificateEntity.getSubjectCommonName(), gen);
            writeOptionalStringField(SUBJECT_DN, certificateEntity.getSubjectDistinguishedName(), gen);
            writeOptionalStringField(SUBJECT_LOCALITY, certificateEntity.getSubjectLocality(), gen);
            writeOptionalStringField(SUBJECT_COUNTRY, certificateEntity.getSubjectCountry(), gen);
            writeOptionalStringField(SUBJECT_STATE, certificateEntity.getSubjectState(), gen);
            writeOptionalStringField(SUBJECT_ORG, certificateEntity.getSubjectOrganization(), gen);
            writeOptionalStringField(SUBJECT_ORG_UNIT, certificateEntity.getSubjectOrganizationUnit(), gen);
            // The validity dates go out as whatever strings the entity holds; no date formatting
            // happens here.
            writeOptionalStringField(VALIDITY_START_DATE, certificateEntity.getValidityStartDate(), gen);
            writeOptionalStringField(VALIDITY_END_DATE, certificateEntity.getValidityEndDate(), gen);
        }
    }

    /**
     * Writes the key with its value when present and as an explicit JSON null otherwise. Consumers
     * then see the same set of keys whether or not a certificate has, for example, an issuer
     * locality.
     */
    private static void writeOptionalStringField(String fieldName, String fieldValue, JsonGenerator gen) throws IOException {
        if (fieldValue != null) {
            gen.writeStringField(fieldName, fieldValue);
        } else {
            gen.writeNullField(fieldName);
        }
    }
}
