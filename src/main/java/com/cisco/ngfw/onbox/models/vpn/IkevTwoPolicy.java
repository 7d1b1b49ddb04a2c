/*
 * IKEv2 policy in which encryption, integrity, PRF and group are each an array of enum choices
 * rather than one value, plus a required, indexed priority. Every array accessor copies on get and
 * on set, so callers can't change the stored arrays in place. The summary label joins the arrays
 * in the order encryption, integrity, PRF, group. Each enum's static check decides whether the
 * policy reports unsupported fields.
 */
package com.cisco.ngfw.onbox.models.vpn;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.ogm.annotation.Index;
import org.neo4j.stream.Streams;

public class IkevTwoPolicy extends IkePolicyBase {

    @Index
    @NotNull
    private Integer priority = null;

    /**
     * All four arrays start null; the unsupported checks treat a null or empty array as supported.
     */
    private IkevTwoEncryptionType[] encryptionTypes = null;

    private IkevTwoGroupType[] groupTypes = null;

    private IntegrityType[] integrityTypes = null;

    private PrfType[] prfTypes = null;

    @Override
    public String getSummaryLabel() {
        // For encryption [AES, AES256], integrity [SHA256], PRF null and groups [GROUP14] the
        // label is "aes,aes-256-sha256-null-14".
        return concatFieldValues(encryptionTypes, integrityTypes, prfTypes, groupTypes);
    }

    @Override
    public Boolean getCryptoRestricted() {
        // True when any chosen type is other than DES, so [DES] gives false and [DES, AES] gives
        // true.
        return Streams.ofNullable(encryptionTypes).flatMap(Arrays::stream)
                .anyMatch(IkevTwoEncryptionType::isCryptoRestricted);
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public IkevTwoEncryptionType[] getEncryptionTypes() {
        // A shallow copy is enough because enum constants are immutable.
        if(encryptionTypes != null) {
            return encryptionTypes.clone();
        } else {
            return null;
        }
    }

    public void setEncryptionTypes(IkevTwoEncryptionType[] encryptionTypes) {
        // Copies the input so later changes to the caller's array don't reach this policy.
        this.encryptionTypes = encryptionTypes != null ? encryptionTypes.clone() : null;
    }

    public IkevTwoGroupType[] getGroupTypes() {
        if(groupTypes != null) {
            return groupTypes.clone();
        } else {
            return null;
        }    }

    public void setGroupTypes(IkevTwoGroupType[] groupTypes) {
        this.groupTypes = groupTypes != null ? groupTypes.clone() : null;
    }

    public IntegrityType[] getIntegrityTypes() {
        if(integrityTypes != null) {
            return integrityTypes.clone();
        } else {
            return null;
        }
    }

    public void setIntegrityTypes(IntegrityType[] integrityTypes) {
        this.integrityTypes = integrityTypes != null ? integrityTypes.clone() : null;
    }

    public PrfType[] getPrfTypes() {
        if(prfTypes != null) {
            return prfTypes.clone();
        } else {
            return null;
        }
    }

    public void setPrfTypes(PrfType[] prfTypes) {
        this.prfTypes = prfTypes != null ? prfTypes.clone() : null;
    }

    @Override
    public boolean hasUnsupportedFields() {
        // The checks run in order and stop at the first hit; for example, encryption [AES_GCM]
        // with integrity [MD5] gives true, while all-null arrays give false.
        return IkevTwoEncryptionType.isUnsupportedEncryptionType(encryptionTypes) ||
               IntegrityType.isUnsupportedIntegrityType(integrityTypes) ||
               IkevTwoGroupType.isUnsupportedGroupType(groupTypes) ||
               PrfType.isUnsupportedPrfType(prfTypes);
    }

    public static enum IkevTwoEncryptionType implements CliTokenIf {
        AES("aes", false),
        DES("des", false),
        THREE_DES("3des", false),
        AES192("aes-192", false),
        AES256("aes-256", false),
        AES_GCM("aes-gcm", true),
        AES_GCM192("aes-gcm-192", true),
        AES_GCM256("aes-gcm-256", true),
        /**
         * NULL has the token "null", the same text concatFieldValues writes for a missing value,
         * so a summary label can't tell the two apart.
         */
        NULL("null", false);

        private final String cliToken;

        /**
         * True only for the three AES-GCM types.
         */
        private final boolean gcmMethod;

        private IkevTwoEncryptionType(String cliToken, boolean gcmMethod) {
            this.cliToken = cliToken;
            this.gcmMethod = gcmMethod;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        public static boolean isUnsupportedEncryptionType(IkevTwoEncryptionType[] encryptionTypes) {
            // THREE_DES and NULL are unsupported, so [AES, NULL] gives true; null or empty input
            // gives false.
            List<IkevTwoEncryptionType> unsupportedTypes = Arrays.asList(THREE_DES, NULL);
            return ArrayUtils.isNotEmpty(encryptionTypes) && Stream.of(encryptionTypes).anyMatch(unsupportedTypes::contains);
        }

        public static boolean isUnsupportedForCryptoCompliance(IkevTwoEncryptionType[] encryptTypes) {
            // Only DES fails crypto compliance, which is a separate rule from the unsupported
            // check; a null array gives false.
            return ArrayUtils.contains(encryptTypes, DES);
        }

        public boolean isGcmMethod() {
            return gcmMethod;
        }

        /**
         * Every type but DES, including NULL, counts as crypto-restricted.
         */
        public boolean isCryptoRestricted() {
            return this != DES;
        }
    }

    public static enum IntegrityType implements CliTokenIf {
        SHA("sha"),
        MD5("md5"),
        SHA256("sha256"),
        SHA384("sha384"),
        SHA512("sha512"),
        NULL("null");

        private final String cliToken;

        private IntegrityType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        public static boolean isUnsupportedIntegrityType(IntegrityType[] integrityTypes) {
            // Only MD5 makes integrity unsupported; the NULL choice passes.
            return ArrayUtils.isNotEmpty(integrityTypes) && Stream.of(integrityTypes).anyMatch( i -> i == MD5);
        }
    }

    public static enum IkevTwoGroupType implements CliTokenIf {
        GROUP1("1"),
        GROUP2("2"),
        GROUP5("5"),
        GROUP14("14"),
        GROUP15("15"),
        GROUP16("16"),
        GROUP19("19"),
        GROUP20("20"),
        GROUP21("21"),
        GROUP24("24"),
        GROUP31("31");

        private final String cliToken;

        private IkevTwoGroupType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        public static boolean isUnsupportedGroupType(IkevTwoGroupType[] groupTypes) {
            // Groups 1, 2 and 24 are unsupported; for example, [GROUP14, GROUP24] gives true.
            List<IkevTwoGroupType> unsupportedTypes = Arrays.asList(GROUP1, GROUP2, GROUP24);
            return ArrayUtils.isNotEmpty(groupTypes) && Stream.of(groupTypes).anyMatch(unsupportedTypes::contains);
        }
    }

    public static enum PrfType implements CliTokenIf {
        MD5("md5"),
        SHA("sha"),
        SHA256("sha256"),
        SHA384("sha384"),
        SHA512("sha512");

        private final String cliToken;

        private PrfType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        public static boolean isUnsupportedPrfType(PrfType[] prfTypes) {
            // Only MD5 makes the PRF choice unsupported, mirroring the integrity check.
            return ArrayUtils.isNotEmpty(prfTypes) && Stream.of(prfTypes).anyMatch(p -> p == MD5);
        }
    }
}
