/*
 * Resolves a deployment controller for a deployment type by building a class name from the type's
 * value and fetching the bean of that class from the Spring context. A null type yields null, and
 * a class name that cannot be loaded yields an ApplicationException.
 */
package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultDeploymentControllerFactory implements DeploymentControllerFactory {
  private static Logger logger = LoggerFactory.getLogger(DeploymentControllerFactory.class);

  protected static final String DEPLOYMENT_PKG = "com.cisco.ngfw.onbox.deploy.controllers";
  /**
   * The first %s is DEPLOYMENT_PKG and the second is the type value, so a value "X" becomes
   * DEPLOYMENT_PKG + ".XDeploymentController".
   */
  protected static final String FORMATTER_STR = "%s.%sDeploymentController";

  @Autowired private ApplicationContext applicationContext;

  @SuppressWarnings("unchecked")
  @Override
  public <T extends DeploymentController> T getController(DeploymentType type) {
    // Null is returned rather than thrown, so callers must check the result.
    if (null == type) {
      logger.error("Null args passed to controller factory");
      return null;
    }

    T controller = null;
    String typeStr = type.getValue();

    String className = String.format(FORMATTER_STR, DEPLOYMENT_PKG, typeStr);
    try {
      // The cast is unchecked, so a class that does not match the caller's T only fails when the
      // caller uses the result. Spring's getBean throws its own exception, uncaught here, if no
      // bean of that class exists.
      Class<T> controllerClass = (Class<T>) Class.forName(className);
      controller = applicationContext.getBean(controllerClass);
    } catch (ClassNotFoundException e) {
      logger.error("Class : " + className + " not found - " + e.getMessage());
      throw new ApplicationException("No controller found by name " + className);
    }

    return controller;
  }
}
