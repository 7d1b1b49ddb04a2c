package com.cisco.ngfw;

import java.util.List;

public interface NgfwApplication{
    public void start() throws Exception;

    /**
     * Called on reload when the class leaves the apps list, on removal and at shutdown.
     */
    public void stop();
    
    /**
     * Returns a list of hbm.xml files needed by each NgfwApplication.
     * 
     * @return the hbm.xml resource names, or null if none are needed
     */
    public List<String> getHbmFiles();
}
