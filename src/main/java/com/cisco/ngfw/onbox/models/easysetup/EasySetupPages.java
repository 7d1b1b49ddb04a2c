/*
 * Lists the setup screens EULA, PASSWORD, NETWORK and DASHBOARD in declaration order, each pairing
 * a name equal to its constant with the hash-route URL to open.
 */
package com.cisco.ngfw.onbox.models.easysetup;

public enum EasySetupPages
{
    EULA("EULA", "/#/login/license-agreement"),
    PASSWORD("PASSWORD", "/#/change-password"),
    NETWORK("NETWORK", "/#/easysetup/step-1"),
    DASHBOARD("DASHBOARD", "/#/device");

    String pageName ;
    String pageURL;
    
    private EasySetupPages(String pageName, String pageURL)
    {
        this.pageName = pageName;
        this.pageURL = pageURL;
    }

    public String getpageName()
    {
        return pageName;
    }
    
    public String getPageURL()
    {
        return pageURL;
    }

}
