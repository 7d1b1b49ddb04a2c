/*
 * Lazily creates one ZeroMQ context on the first call and returns that same instance to every
 * later caller.
 */
package com.cisco.ngfw.onbox.messaging;

import org.zeromq.ZContext;

public class ZContextFactory {

    private static ZContext context;

    private ZContextFactory() {
    }

    public static synchronized ZContext getContext() {
        if (context == null) {
            context = new ZContext();
        }
        return context;
    }
}
