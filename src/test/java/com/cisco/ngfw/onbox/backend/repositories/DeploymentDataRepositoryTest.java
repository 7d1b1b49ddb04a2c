package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConfigIssue;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DeploymentDataRepositoryTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : answer);
    }

    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = DeploymentDataRepository.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A configuration whose issues are all warnings is valid, so no configuration error is reported. */
    @Test
    void warningsAloneAreNoConfigurationError() throws Exception {
        ConfigIssueMessage warning = new ConfigIssueMessage();
        warning.setErrorType(ConfigIssueMessageType.WARNING);
        ConfigIssue configIssue = new ConfigIssue();
        configIssue.setConfigIssueMessages(Collections.singletonList(warning));
        DatabaseInfo databaseInfo = new DatabaseInfo();
        databaseInfo.setRestoredFromBackup(BackupStateType.NONE);

        DeploymentDataRepository repository = new DeploymentDataRepository() {
            @Override
            public long calculateCountOfPendingChanges(RepositoryParam<?> param,
                                                       Set<Class<? extends ConfigEntity>> typesToSkip) {
                return 1;
            }
        };
        inject(repository, "configIssueRepository", new ConfigIssueRepository() {
            @Override
            public ConfigIssue getEntity(String uuid, RepositoryParam<?> param) {
                return configIssue;
            }
        });
        inject(repository, "managementEntityRepository", proxy(ManagementEntityRepository.class, databaseInfo));
        inject(repository, "deployedConfigChecksumRepository", new DeployedConfigChecksumRepository() {
            @Override
            public <T extends ConfigEntity> T getObjectByUuid(Class<T> entityClass, String uuid,
                                                              RepositoryParam param) {
                return null;
            }
        });
        inject(repository, "deploymentRepository", proxy(DeploymentRepository.class, null));
        inject(repository, "cache", proxy(NGFWCache.class, null));

        assertFalse(repository.getEntity("default", new RepositoryParam<>()).getConfigError());
    }
}
