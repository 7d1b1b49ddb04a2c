/*
 * Creates deployment task beans for a given context, using a class named after the task with a
 * "Mock" suffix in the tasks package when one can be loaded. newTask rejects a null context,
 * resolves the class through getTaskClass, gets the bean from the Spring ApplicationContext and
 * attaches the context to it.
 */
package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class DeploymentTaskFactoryMock implements DeploymentTaskFactory {
    private static Logger logger = LoggerFactory.getLogger(DeploymentTaskFactoryMock.class);

    /**
     * Filled in with the package and the simple name. For example, SnortExportTask becomes
     * "com.cisco.ngfw.onbox.deploy.tasks.SnortExportTaskMock".
     */
    protected static final String FORMATTER_STR_MOCK = "%s.%sMock";
    protected static final String DEPLOYMENT_PKG = "com.cisco.ngfw.onbox.deploy.tasks";

    @Autowired
    private ApplicationContext applicationContext;
    @Override
    public <T extends DeploymentTask> T newTask(Class<T> clz, DeploymentContext context) {
        if (null == context) {
            logger.error("No DeploymentContext provided for DeploymentTask instantiation");
            throw new ApplicationException("DEPLOY.error");
        }
        Class<T> taskClass = getTaskClass(clz);
        T taskInstance = null;
        // Whether this returns a new object on each call depends on the bean's Spring scope.
        taskInstance = applicationContext.getBean(taskClass);
        taskInstance.setContext(context);
        return taskInstance;
    }

    public <T extends DeploymentTask> Class<T> getTaskClass(Class<T> clz) {
        Class<T> taskClass = null;
        // Only the simple name is used, so the mock class is looked for in the tasks package even
        // when clz lives elsewhere.
        String className = String.format(FORMATTER_STR_MOCK, DEPLOYMENT_PKG, clz.getSimpleName());
        try {
            // The cast is unchecked, and nothing here verifies that the loaded class is a subtype
            // of clz.
            taskClass = (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.info("No mock class found for deployment task: " + clz.getSimpleName());
            // When no mock exists, the requested class itself is used.
            taskClass = clz;
        }
        return taskClass;
    }
}
