/*
 * IKEv1 policy with a single authentication, encryption, hash and group choice, defaulting to
 * pre-shared key, AES, SHA and group 14, plus a required, indexed priority. Its enums map each
 * choice to a CLI token, so the default summary label is "aes-pre-share-sha-14". The enums also
 * decide which choices make the policy crypto-restricted or unsupported.
 */
package com.cisco.ngfw.onbox.models.vpn;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.annotation.Index;

public class IkevOnePolicy extends IkePolicyBase {

    @Index
    @NotNull
    private Integer priority = null;

    @NotNull
    private AuthenticationType authenticationType = AuthenticationType.PRE_SHARED_KEY;

    @NotNull
    private IkevOneEncryptionType encryptionType = IkevOneEncryptionType.AES;

    @NotNull
    private HashType hashType = HashType.SHA;

    @NotNull
    private IkevOneGroupType groupType = IkevOneGroupType.GROUP14;

    @Override
    public String getSummaryLabel() {
        return concatFieldValues(encryptionType, authenticationType, hashType, groupType);
    }

    @Override
    public Boolean getCryptoRestricted() {
        // A null encryption type gives false; otherwise only DES gives false, so the AES default
        // makes the policy crypto-restricted.
        return Objects.nonNull(encryptionType) && encryptionType.isCryptoRestricted();
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public IkevOneEncryptionType getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(IkevOneEncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public HashType getHashType() {
        return hashType;
    }

    public void setHashType(HashType hashType) {
        this.hashType = hashType;
    }

    public IkevOneGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(IkevOneGroupType groupType) {
        this.groupType = groupType;
    }

    @Override
    public boolean hasUnsupportedFields() {
        // All three fields must be non-null or this throws NullPointerException. The defaults give
        // false, while THREE_DES encryption, group 1 or 2, or MD5 each give true on their own.
        return encryptionType.isUnsupported() ||
               groupType.isUnsupported() ||
               hashType.isUnsupported();
    }

    public static enum AuthenticationType implements CliTokenIf {
        CERTIFICATE("rsa-sig"),
        /**
         * Summary labels show these tokens, not the enum names; for example, PRE_SHARED_KEY shows
         * as "pre-share".
         */
        PRE_SHARED_KEY("pre-share");

        private final String cliToken;

        private AuthenticationType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }
    }

    public static enum IkevOneEncryptionType implements CliTokenIf {
        AES("aes"),
        AES192("aes-192"),
        AES256("aes-256"),
        DES("des"),
        THREE_DES("3des");

        private final String cliToken;

        private IkevOneEncryptionType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        public boolean isCryptoRestricted() {
            return this != DES;
        }
        public boolean isUnsupported() {
            return (this == THREE_DES);
        }

        /**
         * DES is flagged here but not by isUnsupported, which flags only THREE_DES, so no type is
         * flagged by both checks.
         */
        public boolean isUnsupportedForCryptoCompliance() {
            return (this == DES);
        }
    }

    public static enum HashType implements CliTokenIf {
        MD5("md5"),
        SHA("sha");

        private final String cliToken;

        private HashType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        /**
         * MD5 is the only unsupported hash, so the SHA default passes.
         */
        public boolean isUnsupported() {
            return (this == MD5);
        }
    }

    public static enum IkevOneGroupType implements CliTokenIf {
        GROUP1("1"),
        GROUP2("2"),
        GROUP5("5"),
        GROUP14("14");

        private final String cliToken;

        private IkevOneGroupType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        /**
         * Only groups 1 and 2 are unsupported; 5 and the default 14 are accepted.
         */
        public boolean isUnsupported() {
            return (this == GROUP1 || this == GROUP2);
        }
    }
}
