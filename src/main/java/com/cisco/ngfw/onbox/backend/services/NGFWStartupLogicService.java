package com.cisco.ngfw.onbox.backend.services;

/**
 * This interface is used to define the common startup logic service.
 *
 */
public interface NGFWStartupLogicService {
    /**
     * Called once the application context is ready, to run the startup work of the implementing
     * module.
     */
    public  void onStartup();
}
