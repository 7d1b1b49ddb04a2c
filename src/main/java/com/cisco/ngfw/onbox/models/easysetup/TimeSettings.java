package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.NTP;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Entity that captures ntp server and user name in easy setup path
 */
@ApiViewerIgnore
public class TimeSettings extends CompositeEntity
{
    /** NTP servers */
    @NotNull
    private NTP ntp;

    /** first user name */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String userName;

    /** preferredTimezone */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String preferredTimeZone;

    /**
     * @return the ntp
     */
    public NTP getNtp()
    {
        // The NTP object must be non-null; its own fields are not cascaded because there is no
        // Valid.
        return ntp;
    }

    /**
     * @param ntp the ntp to set
     */
    public void setNtp(NTP ntp)
    {
        this.ntp = ntp;
    }

    /**
     * @return the userName
     */
    public String getUserName()
    {
        // Required, with no length limit, and free of semicolons and HTML.
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return the preferredTimeZone
     */
    public String getPreferredTimeZone()
    {
        // Only NotNull and the character rules apply, so any string without a semicolon or HTML
        // passes, even an unknown zone name.
        return preferredTimeZone;
    }

    /**
     * @param preferredTimeZone the preferredTimeZone to set
     */
    public void setPreferredTimeZone(String preferredTimeZone)
    {
        this.preferredTimeZone = preferredTimeZone;
    }

}
