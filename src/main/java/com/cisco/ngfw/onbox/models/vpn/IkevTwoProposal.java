package com.cisco.ngfw.onbox.models.vpn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * IKEv2 proposal holding encryption and integrity type arrays; the arrays are copied on the way in
 * and out, so callers never share the stored array.
 */
public class IkevTwoProposal extends IkeProposalBase {

    private IkevTwoProposalEncryptType[] encryptionTypes = null;
    private IkevTwoProposalIntegrityType[] integrityTypes = null;

    @Override
    public String getSummaryLabel() {
        // The summary is built from both arrays in encryption-then-integrity order; either may be
        // null.
        return IkePolicyBase.concatFieldValues(encryptionTypes, integrityTypes);
    }

    @Override
    public Boolean getCryptoRestricted() {
        // A null or empty array, or one holding only null entries, counts as not restricted.
        if (this.encryptionTypes != null && this.encryptionTypes.length > 0) {
            for (IkevTwoProposalEncryptType eType : this.encryptionTypes) {
                if (eType != null && eType.isCryptoRestricted()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Boolean getDefaultAssignable() {
        // Only system-defined proposals can be default-assignable; a null flag is treated as
        // false.
        if (Objects.isNull(super.getSystemDefined()) || !super.getSystemDefined()) {
            return false;
        } else if (Objects.nonNull(encryptionTypes) && encryptionTypes.length == 1 && encryptionTypes[0] == IkevTwoProposalEncryptType.DES) {
            return true;
        }
        // Otherwise assignable only when the list contains AES_GCM; the 192 and 256 GCM variants
        // do not match.
        return Objects.nonNull(encryptionTypes) && Arrays.asList(encryptionTypes).contains(IkevTwoProposalEncryptType.AES_GCM);
    }

    @Override
    public boolean hasUnsupportedFields() {
        // True if either array holds a type listed as unsupported; null or empty arrays contribute
        // false.
        return IkevTwoProposalEncryptType.isUnsupportedEncryptionType(encryptionTypes)
               || IkevTwoProposalIntegrityType.isUnsupportedIntegrityType(integrityTypes);
    }

    /**
     * @return the encryptionTypes
     */
    public IkevTwoProposalEncryptType[] getEncryptionTypes() {
        // Returns a copy so callers cannot change the stored array; null stays null.
        return Objects.nonNull(this.encryptionTypes) ? this.encryptionTypes.clone() : null;
    }

    /**
     * @param encryptionTypes
     *            the encryptionTypes to set
     */
    public void setEncryptionTypes(IkevTwoProposalEncryptType[] encryptionTypes) {
        // Stores a copy so later changes to the caller's array do not reach this proposal.
        this.encryptionTypes = (encryptionTypes != null) ? encryptionTypes.clone() : null;
    }

    /**
     * @return the integrityTypes
     */
    public IkevTwoProposalIntegrityType[] getIntegrityTypes() {
        return Objects.nonNull(this.integrityTypes) ? this.integrityTypes.clone() : null;
    }

    /**
     * @param integrityTypes
     *            the integrityTypes to set
     */
    public void setIntegrityTypes(IkevTwoProposalIntegrityType[] integrityTypes) {
        this.integrityTypes = Objects.nonNull(integrityTypes) ? integrityTypes.clone() : null;
    }

    /**
     * Enumerations of all possible values for encryption type of an IKEv2 policy. Note that the {@link #cliToken}
     * value in each entry is the text string used for this attribute in the configuration CLI.
     */
    public enum IkevTwoProposalEncryptType implements IkePolicyBase.CliTokenIf {
        THREE_DES("3des"),
        AES("aes"),
        AES192("aes-192"),
        AES256("aes-256"),
        AES_GCM("aes-gcm"),
        AES_GCM192("aes-gcm-192"),
        AES_GCM256("aes-gcm-256"),
        AES_GMAC("aes-gmac"),
        AES_GMAC192("aes-gmac-192"),
        AES_GMAC256("aes-gmac-256"),
        DES("des"),
        NULL("null");

        private final String cliToken;

        IkevTwoProposalEncryptType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            // Returns a string that may be provided to the config parser to install the associated configuration
            return cliToken;
        }

        /**
         * Everything except DES and NULL counts as restricted.
         */
        public boolean isCryptoRestricted() {
            return this != DES && this != NULL;
        }

        /*
         * Returns true if the list is non-empty and contains an unsupported encryption type like 3DES.
         */
        public static boolean isUnsupportedEncryptionType(IkevTwoProposalEncryptType[] encryptionTypes) {
            // THREE_DES and all AES_GMAC variants are the unsupported encryption types.
            final List<IkevTwoProposalEncryptType> unsupportedTypes = Arrays
                    .asList(THREE_DES, AES_GMAC, AES_GMAC192, AES_GMAC256);
            // The isNotEmpty guard makes a null or empty array return false rather than throw.
            return ArrayUtils.isNotEmpty(encryptionTypes) && Stream.of(encryptionTypes).anyMatch(unsupportedTypes::contains);
        }

        /**
         * True when DES is present; a null array yields false.
         */
        public static boolean isUnsupportedForCryptoCompliance(IkevTwoProposalEncryptType[] encryptTypes) {
            return ArrayUtils.contains(encryptTypes, DES);
        }
    }

    /**
     * Enumerations of all possible values for integrity type of an IKEv2 policy. Note that the {@link #cliToken}
     * value in each entry is the text string used for this attribute in the configuration CLI.
     */
    public enum IkevTwoProposalIntegrityType implements IkePolicyBase.CliTokenIf {
        MD5("md5"),
        SHA1("sha-1"),
        SHA256("sha-256"),
        SHA384("sha-384"),
        SHA512("sha-512"),
        NULL("null");

        private final String cliToken;

        IkevTwoProposalIntegrityType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            // Returns a string that may be provided to the config parser to install the associated configuration
            return cliToken;
        }

        public static boolean isUnsupportedIntegrityType(IkevTwoProposalIntegrityType[] integrityTypes) {
            // MD5 is the only unsupported integrity type; a null or empty array returns false.
            return ArrayUtils.isNotEmpty(integrityTypes) && Stream.of(integrityTypes).anyMatch(i -> i == MD5);
        }
    }

}
