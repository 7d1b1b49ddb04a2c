package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.models.DeploymentType;

/**
 * Resolves a controller bean from a DeploymentType.
 */
public interface DeploymentControllerFactory {

  /**
   * Method to get the deployment controller based on the type
   */
  public abstract <T extends DeploymentController> T getController(DeploymentType type);

}
