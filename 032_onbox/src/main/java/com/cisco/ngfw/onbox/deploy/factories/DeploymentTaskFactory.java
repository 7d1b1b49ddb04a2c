/*
 * Produces deployment task instances from the Spring application context and binds each one to a
 * deployment context. newTask rejects a null context, fetches the bean for the given class and
 * sets the context on it before returning it. getTaskClass looks for a class with the same simple
 * name in the tasks package and falls back to the class it was given.
 */
package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class DeploymentTaskFactory<T extends DeploymentTask> {
    private static Logger logger = LoggerFactory.getLogger(DeploymentTaskFactory.class);

    protected static final String DEPLOYMENT_PKG = "com.cisco.ngfw.onbox.deploy.tasks";

    @Autowired
    protected ApplicationContext applicationContext;

    public T newTask(Class<T> taskClass, DeploymentContext context) {
        if (null == context) {
            logger.error("No DeploymentContext provided for DeploymentTask instantiation");

            throw new ApplicationException("DEPLOY.generalError");
        }
        
        T taskInstance = null;
        try {
            // setContext below is called on whatever object the context returns, so whether each
            // call gets its own task depends on the bean's scope.
            taskInstance = (T)applicationContext.getBean(taskClass);
        } catch (NoSuchBeanDefinitionException e) {
            logger.error("No bean found in applicationContext for class: " + taskClass.getSimpleName());
            // This extra check tells a lookup-by-type miss apart from a bean registered under the
            // fully qualified class name, which helps diagnosis. Either way the call still fails.
            if (applicationContext.containsBean(taskClass.getName())) {
                logger.error("But it appears the bean exists by name in the appContext...");
            }
            throw new ApplicationException("sdfsdf", e);
        }

        taskInstance.setContext(context);
        return taskInstance;
    }

    public Class<T> getTaskClass(Class<T> clz) {
    	Class<T> taskClass = null;
        // For a class with the simple name FooTask in any package, this looks up
        // com.cisco.ngfw.onbox.deploy.tasks.FooTask.
        String className = String.format("%s.%s", DEPLOYMENT_PKG, clz.getSimpleName());
        try {
            taskClass = (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
        	logger.info("No mock class found for deployment task: " + clz.getSimpleName());
            // When no such class exists, the argument itself is returned, so the result is
            // non-null for any non-null argument.
            taskClass = clz;
        }
        return taskClass;
    }
}
