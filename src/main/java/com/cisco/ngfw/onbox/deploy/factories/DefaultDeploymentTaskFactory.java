/*
 * Fetches a task bean of the requested class from the Spring context and binds the given
 * deployment context to it before returning it. A null context and a class with no matching bean
 * both end in ApplicationException.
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

public class DefaultDeploymentTaskFactory implements DeploymentTaskFactory {
  private static Logger logger = LoggerFactory.getLogger(DeploymentTaskFactory.class);

  @Autowired protected ApplicationContext applicationContext;

  @Override
  public <T extends DeploymentTask> T newTask(Class<T> taskClass, DeploymentContext context) {
    T taskInstance;

    // The context is checked before the lookup, so no bean is fetched when it is absent.
    if (null == context) {
      logger.error("No DeploymentContext provided for DeploymentTask instantiation");
      throw new ApplicationException("DEPLOY.error");
    }

    try {

      // Whether each call yields a fresh task depends on the bean's scope; with a shared instance,
      // later calls rebind its context.
      taskInstance = applicationContext.getBean(taskClass);
    } catch (NoSuchBeanDefinitionException e) {
      logger.error("No bean found in applicationContext for class: " + taskClass.getSimpleName());
      // Purely diagnostic: it reports a bean registered under the class's full name that the
      // by-type lookup missed, and the exception is still thrown.
      if (applicationContext.containsBean(taskClass.getName())) {
        logger.error("But it appears the bean exists by name in the appContext...");
      }
      throw new ApplicationException("No task found for type " + taskClass.getSimpleName(), e);
    }

    taskInstance.setContext(context);
    return taskInstance;
  }
}
