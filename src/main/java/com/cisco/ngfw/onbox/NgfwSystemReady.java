/*
 * Application event whose source is the application context, so listeners get the context back
 * already typed.
 */
package com.cisco.ngfw.onbox;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

/**
 * Published once the bootstrap and the deferred startup tasks have run; the source is the
 * application context.
 */
public class NgfwSystemReady extends ApplicationEvent {

    public NgfwSystemReady(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public ApplicationContext getSource() {
        // The cast always holds, because the only constructor takes an ApplicationContext as the
        // source.
        return (ApplicationContext) super.getSource();
    }
}
