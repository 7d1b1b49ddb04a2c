/*
 * Keeps every parent behaviour except the installed version, which is always "1-10". No system
 * information is read and no script is run.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SnortRepositoryMock extends SnortRepositoryImpl implements SnortRepository {

    private static Logger logger = LoggerFactory.getLogger(SnortRepositoryMock.class);

    @Override
    public String getInstalledSnortVersion(RepositoryParam param) throws ApplicationException {
        // Delegates with nulls, and the overridden three-argument form ignores them.
        return getInstalledSnortVersion(null, null, null);
    }

    @Override
    public String getInstalledSnortVersion(String swVersion, String modelId, RepositoryParam param) throws ApplicationException {
        return "1-10";
    }
}
