/*
 * A single URL object. It adds a required url string to the description and name rules it inherits
 * from URLObjectBase.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURL;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@EOTypeInfo(eoType = "URLObject")
public class URLObject extends URLObjectBase implements ExportToSqlite, SecurityIntelligenceURL {

    private static final int MAX_URL_LENGTH = 400;

    @NotBlank
    @Length(max = MAX_URL_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String url;

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
