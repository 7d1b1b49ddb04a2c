package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.TestIdentitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Represents a repository that produces a TestIdentitySource entity.
 * It allows creating the TestIdentitySource entity, which tests the validity of the configuration of an
 * identity source by trying to authenticate a user against the identity source.
 */
@Component
public class TestIdentitySourceRepository extends OperationalEntityRepository<TestIdentitySource> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestIdentitySourceRepository.class);

    private static final int RETRIES = 1;

    @Autowired
    IdentitySourceManager identitySourceManager;

    /**
     * Invalid getEntity request
     *
     * @param uuid    uuid of the entity
     * @param params  Repository param instance
     * @return        Not applicable
     */
    @Override
    public TestIdentitySource getEntity(String uuid, RepositoryParam<?> params) {
        // Tests exist only as a create action, so reading one is always rejected with an
        // invalid-action error.
        final String className = TestIdentitySource.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", new String[] {"getEntity() in " + className});
    }

    /**
     * Create entity
     *
     * @param entityClass         The entity class of the object to create
     * @param testIdentitySource  Filled in fields of new object
     * @param params              Repository param instance
     * @return                    The created instance of TestIdentitySource
     */
    @Override
    public TestIdentitySource createEntity(Class<TestIdentitySource> entityClass, TestIdentitySource testIdentitySource,
                                           RepositoryParam params) {
        LOGGER.info(String.format("Testing connection to server via authentication request \"%s\":%s",
                testIdentitySource.getIdentitySource().getName(), testIdentitySource.getIdentitySource().getUuid()));
        // The boolean result is discarded; failures reach the caller only as exceptions from the
        // manager, so reaching the next line means the status is always reported as success.
        testIdentitySource(testIdentitySource.getIdentitySource(),
                testIdentitySource.getUsername(), testIdentitySource.getPassword());
        setSuccessfulResponseStatus(testIdentitySource, params);
        return testIdentitySource;
    }

    protected void setSuccessfulResponseStatus(TestIdentitySource testIdentitySource, RepositoryParam params) {
        testIdentitySource.setStatusCode(200);
        testIdentitySource.setStatusMessage(new MessageData("AAA.testConnectionSucceeded", new String[0]).getMessage());
    }

    protected void testIdentitySource(IdentitySourceBase identitySource, String username, EncryptedString password) {
        // RETRIES is passed, but the RADIUS manager ignores it and uses its own retry count.
        identitySourceManager.testConnectionViaUserAuthentication(identitySource, username, password, RETRIES);
    }
}
