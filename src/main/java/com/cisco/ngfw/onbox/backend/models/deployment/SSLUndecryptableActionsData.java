/*
 * Converts a policy's undecryptable-traffic actions into command-token strings, one field per kind
 * of undecryptable session. It also reduces the policy default action to either "do_not_decrypt"
 * or "block". The two-argument constructor fills every field at once. The no-argument constructor
 * leaves every field null for the setters to fill.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.models.ssl.SSLUndecryptableActions;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SSLUndecryptableActionsData implements SqliteObjectData {
    public SSLUndecryptableActionsData() {}

    public SSLUndecryptableActionsData(SSLUndecryptableActions undecryptableActions, SSLRule.SSLRuleAction policyDefaultAction) {
        initAttributes(undecryptableActions, policyDefaultAction);
    }

    private String unknown_cipher_suite = null;
    /**
     * The JSON name is "default" because that word is reserved in Java and cannot be a field name.
     */
    @JsonProperty("default")
    private String defaultAction = null;
    private String unsupported_cipher_suite = null;
    private String handshake_error = null;
    private String sslv2_session = null;
    private String decryption_error = null;
    private String compressed_session = null;
    private String uncached_session_id = null;

    /**
     * Each of the seven action getters must return a non-null value, because its command token is
     * read directly.
     */
    private void initAttributes(SSLUndecryptableActions undecryptableActions, SSLRule.SSLRuleAction policyDefaultAction) {
        unknown_cipher_suite = undecryptableActions.getUnknownCipherSuite().getCommandToken();
        unsupported_cipher_suite = undecryptableActions.getUnsupportedCipherSuite().getCommandToken();
        handshake_error = undecryptableActions.getHandShakeErrors().getCommandToken();
        sslv2_session = undecryptableActions.getSslV2Session().getCommandToken();
        decryption_error = undecryptableActions.getDecryptionErrors().getCommandToken();
        compressed_session = undecryptableActions.getCompressedSession().getCommandToken();
        uncached_session_id = undecryptableActions.getSessionNotCached().getCommandToken();

        // Only DO_NOT_DECRYPT maps to "do_not_decrypt". Every other action falls to "block", so
        // for example a DECRYPT_RE_SIGN default is exported as "block".
        switch (policyDefaultAction) {
            case DO_NOT_DECRYPT:
                defaultAction = "do_not_decrypt";
                break;
            case BLOCK:
                // fall-through
            default:
                defaultAction = "block";
                break;
        }
    }

    public String getUnknown_cipher_suite() {
        return unknown_cipher_suite;
    }

    public void setUnknown_cipher_suite(String unknown_cipher_suite) {
        this.unknown_cipher_suite = unknown_cipher_suite;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public String getUnsupported_cipher_suite() {
        return unsupported_cipher_suite;
    }

    public void setUnsupported_cipher_suite(String unsupported_cipher_suite) {
        this.unsupported_cipher_suite = unsupported_cipher_suite;
    }

    public String getHandshake_error() {
        return handshake_error;
    }

    public void setHandshake_error(String handshake_error) {
        this.handshake_error = handshake_error;
    }

    public String getSslv2_session() {
        return sslv2_session;
    }

    public void setSslv2_session(String sslv2_session) {
        this.sslv2_session = sslv2_session;
    }

    public String getDecryption_error() {
        return decryption_error;
    }

    public void setDecryption_error(String decryption_error) {
        this.decryption_error = decryption_error;
    }

    public String getCompressed_session() {
        return compressed_session;
    }

    public void setCompressed_session(String compressed_session) {
        this.compressed_session = compressed_session;
    }

    public String getUncached_session_id() {
        return uncached_session_id;
    }

    public void setUncached_session_id(String uncached_session_id) {
        this.uncached_session_id = uncached_session_id;
    }
}
