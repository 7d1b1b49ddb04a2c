/*
 * Base for persisted IKE policies: it holds the enabled flag (default false), the lifetime and the
 * system-defined flag, constrains the name, and leaves the summary label, crypto-restriction and
 * unsupported-field checks to subclasses. Subclasses build their summary labels with
 * concatFieldValues, which renders enums through CliTokenIf as their CLI tokens.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnoreFor;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

// NOTE: Classes derived from this class are expected to set an index on the priority field.

@NodeEntity
public abstract class IkePolicyBase extends ConfigEntity {

    @NotNull
    private Boolean enabled = Boolean.FALSE;

    /**
     * 0x015180 is 86400 in decimal.
     */
    private Integer lifeTime = 0x015180;
    /**
     * Serialized to JSON as isSystemDefined instead of the field name.
     */
    @JsonProperty("isSystemDefined")
    private Boolean systemDefined = Boolean.FALSE;

    public abstract String getSummaryLabel();
    public abstract Boolean getCryptoRestricted();

    /**
     * Names of up to 128 characters must start with a letter, digit or underscore and may then
     * also use '.', '+' or '-', so "pol-1.a" passes and ".pol" fails.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public Integer getLifeTime() {
        return lifeTime;
    }

    public void setLifeTime(Integer lifeTime) {
        this.lifeTime = lifeTime;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    public abstract boolean hasUnsupportedFields();

    /**
     * Joins values with '-' and array elements with ',', writes null as "null" and prefers CLI
     * tokens, so (an "aes" token, an array of "sha" and "md5" tokens, null) gives
     * "aes-sha,md5-null". The '-' is added only once text exists, so a leading empty array adds
     * nothing at all, while a later empty array leaves a trailing '-'.
     */
    public static String concatFieldValues(Object ... fieldValues) {
        StringBuilder sb = new StringBuilder();

        for(Object attrVal : fieldValues) {
            if(sb.length() > 0) {
                sb.append('-');
            }
            if(attrVal == null) {
                sb.append("null");
            }
            else if(attrVal.getClass().isArray()) {
                // Only object arrays are handled; a primitive array fails this cast with
                // ClassCastException.
                Object[] vals = (Object[]) attrVal;

                for(int i = 0; i < vals.length; ++i) {
                    if(i > 0) {
                        sb.append(',');
                    }

                    if(vals[i] == null) {
                        sb.append("null");
                    }
                    else if(vals[i] instanceof CliTokenIf) {
                        sb.append(((CliTokenIf) vals[i]).getCliToken());
                    }
                    else {
                        sb.append(vals[i].toString());
                    }
                }
            }
            else if(attrVal instanceof CliTokenIf) {
                sb.append(((CliTokenIf) attrVal).getCliToken());
            }
            else {
                sb.append(attrVal.toString());
            }
        }

        return sb.toString();
    }

    @ApiViewerModel
    @ApiViewerIgnoreFor({ApiviewerFileType.SWAGGER_DOC, ApiviewerFileType.SWAGGER_DOC_TEMPLATE})
    public static interface CliTokenIf {
        String getCliToken();
    }
}
