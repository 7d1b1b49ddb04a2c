/*
 * State-machine action that only logs the message given at construction, at info level, each time
 * it runs.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.github.oxo42.stateless4j.delegates.Action;

import org.apache.log4j.Logger;

public class ActionImpl implements Action {

    protected static Logger logger = Logger.getLogger(ActionImpl.class);
    protected final String message;

    public ActionImpl(String message) {
        this.message = message;
    }

    @Override
    public void doIt() {
        logger.info(message);
    }
}
