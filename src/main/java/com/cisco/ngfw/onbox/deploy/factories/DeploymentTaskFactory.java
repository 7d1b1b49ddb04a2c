/*
 * Contract for obtaining a deployment task of a given class that is already bound to a deployment
 * context.
 */
package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;

public interface DeploymentTaskFactory {

  /**
   * New Task method for creating DeploymentTask
   */
  public abstract <T extends DeploymentTask> T newTask(Class<T> taskClass,
      DeploymentContext context);
}
