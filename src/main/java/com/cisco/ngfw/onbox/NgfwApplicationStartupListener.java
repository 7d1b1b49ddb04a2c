/*
 * Contract for startup callbacks; by default a failure in one is logged without stopping startup.
 */
package com.cisco.ngfw.onbox;

import org.springframework.context.event.ContextRefreshedEvent;

public interface NgfwApplicationStartupListener {

    void onSystemStartup(ContextRefreshedEvent event);

    default boolean propagateFailure() {
        return false;
    }
}
