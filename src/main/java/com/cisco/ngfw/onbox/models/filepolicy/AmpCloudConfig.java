/*
 * Cloud configuration entity with one switch for automatic local malware updates, off by default,
 * and a fixed name.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class AmpCloudConfig extends ManagementEntity implements SyncToPerl {

    /**
     * Boxed Boolean, so a null can be stored despite the FALSE default.
     */
    private Boolean automaticLocalMalwareUpdatesEnabled = Boolean.FALSE;

    public Boolean getAutomaticLocalMalwareUpdatesEnabled() {
        return automaticLocalMalwareUpdatesEnabled;
    }

    public void setAutomaticLocalMalwareUpdatesEnabled(Boolean automaticLocalMalwareUpdatesEnabled) {
        this.automaticLocalMalwareUpdatesEnabled = automaticLocalMalwareUpdatesEnabled;
    }

    /**
     * The default "NGFW-AMP-Cloud-Config" is the only value set here, because this class has a
     * getter but no setter. It must stay non-null, at most 128 characters long and free of
     * semicolons.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String name = "NGFW-AMP-Cloud-Config";

    public String getName() {
        return this.name;
    }

}
