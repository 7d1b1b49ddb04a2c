package com.cisco.ngfw.onbox;

import org.springframework.context.ApplicationContext;

/**
 * Runs after all deferred startup tasks have run, not at context refresh.
 */
public interface NgfwSystemStartupListener {

    /**
     * Called once the system is ready, letting the component run any remaining startup tasks.
     *
     * @param applicationContext the application context
     */
    void onSystemStartup(ApplicationContext applicationContext);
}
