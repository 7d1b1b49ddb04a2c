/*
 * Models an IKEv1 IPsec proposal as three enum-valued fields whose defaults (ESP_AES,
 * ESP_SHA_HMAC, TUNNEL) apply until a setter replaces them. The overridden queries read those
 * fields to build a summary label by passing all three to concatFieldValues, and to classify the
 * proposal as crypto-restricted, default-assignable or carrying unsupported methods. Each nested
 * enum maps a constant to its CLI token, and the two method enums also flag which constants are
 * unsupported.
 */
package com.cisco.ngfw.onbox.models.vpn;

import static com.cisco.ngfw.onbox.models.vpn.IkePolicyBase.concatFieldValues;

import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase.CliTokenIf;

import javax.validation.constraints.NotNull;

/**
 * IKEv1 IPsec proposal: an ESP encryption method, an ESP authentication method and a mode.
 */
public class IkevOneProposal extends IkeProposalBase {

    @NotNull
    private EncryptionMethodType encryptionMethod = EncryptionMethodType.ESP_AES;

    @NotNull
    private AuthenticationMethodType authenticationMethod = AuthenticationMethodType.ESP_SHA_HMAC;

    @NotNull
    private ModeType mode = ModeType.TUNNEL;

    @Override
    public String getSummaryLabel() {
        return concatFieldValues(encryptionMethod, authenticationMethod, mode);
    }

    @Override
    public Boolean getCryptoRestricted() {
        // The null check makes a proposal whose encryption method was set to null report false
        // rather than throw; with the default ESP_AES this returns true.
        return (encryptionMethod != null) && encryptionMethod.isCryptoRestricted();
    }

    /**
     * Only system-defined tunnel-mode proposals can be default-assigned. ESP_DES qualifies only
     * together with SHA HMAC, and any other method qualifies only if it is ESP_AES256. A null
     * systemDefined counts as not system-defined.
     */
    @Override
    public Boolean getDefaultAssignable() {
        if (getSystemDefined() == null || !getSystemDefined()) {
            return false;
        } else if (mode != ModeType.TUNNEL) {
            return false;
        } else if (encryptionMethod == EncryptionMethodType.ESP_DES) {
            // For example, a system-defined tunnel proposal using ESP_DES returns false with
            // ESP_MD5_HMAC and true with ESP_SHA_HMAC.
            return authenticationMethod == AuthenticationMethodType.ESP_SHA_HMAC;
        } else {
            // Under this rule the default ESP_AES proposal is not default-assignable, even when it
            // is system-defined and in tunnel mode.
            return encryptionMethod == EncryptionMethodType.ESP_AES256;
        }
    }

    /**
     * Throws NullPointerException if a method has been set to null.
     */
    @Override
    public boolean hasUnsupportedFields() {
        // One unsupported method (ESP_3DES or ESP_MD5_HMAC) is enough to return true; the mode is
        // not checked.
        return encryptionMethod.isUnsupported() ||
               authenticationMethod.isUnsupported();
    }

    public EncryptionMethodType getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(EncryptionMethodType encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public AuthenticationMethodType getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethodType authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public ModeType getMode() {
        return mode;
    }

    public void setMode(ModeType mode) {
        this.mode = mode;
    }

    public static enum EncryptionMethodType implements CliTokenIf {
        ESP_3DES("esp-3des"),
        ESP_AES("esp-aes"),
        ESP_AES192("esp-aes-192"),
        ESP_AES256("esp-aes-256"),
        ESP_DES("esp-des"),
        ESP_NULL("esp-null");

        /**
         * Token returned by getCliToken; for example, ESP_AES256 maps to "esp-aes-256".
         */
        private final String cliToken;

        private EncryptionMethodType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        /**
         * Neither DES nor NULL encryption counts as restricted.
         */
        public boolean isCryptoRestricted() {
            return (this != ESP_DES && this != ESP_NULL);
        }

        public boolean isUnsupported() {
            return (this == ESP_3DES);
        }

        /**
         * Separate from isUnsupported: ESP_DES is flagged only here, and ESP_3DES only there.
         * Nothing in this class calls it.
         */
        public boolean isUnsupportedForCryptoCompliance() {
            return (this == ESP_DES);
        }
    }

    public static enum AuthenticationMethodType implements CliTokenIf {
        ESP_MD5_HMAC("esp-md5-hmac"),
        ESP_NONE("esp-none"),
        ESP_SHA_HMAC("esp-sha-hmac");

        private final String cliToken;

        private AuthenticationMethodType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }

        /**
         * Only MD5 HMAC is flagged, so ESP_NONE counts as supported.
         */
        public boolean isUnsupported() {
            return (this == ESP_MD5_HMAC);
        }
    }

    public static enum ModeType implements CliTokenIf {
        TRANSPORT("transport"),
        TUNNEL("tunnel");

        /**
         * Mode has no unsupported flag, so it never affects hasUnsupportedFields.
         */
        private final String cliToken;

        private ModeType(String cliToken) {
            this.cliToken = cliToken;
        }

        @Override
        public String getCliToken() {
            return cliToken;
        }
    }
}
