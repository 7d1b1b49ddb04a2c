package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Entity that corresponds to the record of the EULA (End User License Agreement) status in the EasySetup
 * page of the FTD
 */
@ApiViewerIgnore
public class EULA extends EasySetupBase
{
    /** serial version UID */
    private static final long serialVersionUID = 1L;
    /**
     * Caps the approver through its Length constraint, so a longer name fails validation.
     */
    public static final int MAX_NAME_LENGTH = 32;
    /**
     * Caps the license text through its Length constraint, so longer text fails validation.
     */
    public static final int MAX_EULA_LENGTH = 8000;

    /** license text */
    @Length(max = MAX_EULA_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String eulaText;

    /** Identification of the approver for the EULA */
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^$)|(^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*)", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String approver;

    /**
     * The approver may be empty, because its pattern accepts "^$"; otherwise it must start with a
     * letter, digit or underscore.
     */
    public String getApprover()
    {
        return approver;
    }

    public void setApprover(String approver)
    {
        this.approver = approver;
    }

    /**
     * The text is rejected by validation if it has any semicolon or HTML, or exceeds
     * MAX_EULA_LENGTH.
     */
    public String getEulaText()
    {
        return eulaText;
    }

    public void setEulaText(String eulaText)
    {
        this.eulaText = eulaText;
    }
}
