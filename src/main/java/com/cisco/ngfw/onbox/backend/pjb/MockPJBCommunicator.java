/*
 * Overrides post to log and return an empty string without making any request, so the null
 * Executor from getExecutor is never used; login reports false and logout reports true.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockPJBCommunicator extends AbstractPJBCommunicator {

    private static Logger logger = LoggerFactory.getLogger(MockPJBCommunicator.class);

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean login() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean logout() {
        return true;
    }

    @Override
    public String post(String functionName, String functionParameters) {
        logger.debug("Inside mockPJB post");

        return "";
    }

    @Override
    protected Executor getExecutor() {
        return null;
    }
}
