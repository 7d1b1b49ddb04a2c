/*
 * Turns a deployment type into a controller class name in the controllers package and returns that
 * class's bean from the Spring application context. getController picks a type suffix, formats a
 * fully qualified class name, loads the class by reflection and then asks the context for its
 * bean. It returns null when the type is null or when no class has that name.
 */
package com.cisco.ngfw.onbox.deploy.factories;

import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DeploymentControllerFactory<T extends DeploymentController>{
    private static Logger logger = LoggerFactory.getLogger(DeploymentControllerFactory.class);

    protected static final String DEPLOYMENT_PKG = "com.cisco.ngfw.onbox.deploy.controllers";
    /**
     * Joins the package and the type suffix, so the package plus "Normal" gives
     * com.cisco.ngfw.onbox.deploy.controllers.NormalDeploymentController.
     */
    protected static final String FORMATTER_STR = "%s.%sDeploymentController";
    protected static final String DEFAULT_CONTROLLER_TYPE = "Normal";

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * This method creates a deploy manager controller based on deploy type
     * specified.
     *
     * @param type DeploymentType that specifies the type of
     *             DeploymentController required.
     * @return DeploymentController based on the deploy type specified
     */
    public T getController(DeploymentSchedule.DeploymentType type) {
        if (null == type) {
            logger.error("Null args passed to controller factory");
            return null;
        }

        Class<T> controllerClass = null;
        T controller = null;
        String typeStr = null;

        // NEW and any type not listed here fall back to the Normal controller. The four listed
        // types use their getValue() string as the class name prefix, so that string must match
        // the start of an existing controller class name.
        switch (type) {
            case NEW:
                typeStr = DEFAULT_CONTROLLER_TYPE;
                break;
            case EASY_SETUP_DEPLOYMENT:
            case HA_JOIN_DEPLOYMENT:
            case HA_BREAK_DEPLOYMENT:
            case SNORT_ONLY_DEPLOYMENT:
                typeStr = type.getValue();
                break;
            default:
                typeStr = DEFAULT_CONTROLLER_TYPE;
                break;
        }

        String className = String.format(FORMATTER_STR, DEPLOYMENT_PKG, typeStr);
        try {
            // Reflection only resolves the class. The instance itself comes from Spring, so the
            // class must also be registered as a bean in the context.
            controllerClass = (Class<T>) Class.forName(className);
            controller = applicationContext.getBean(controllerClass);
        } catch (ClassNotFoundException e) {
            // A missing class is logged rather than thrown, so the caller gets null back and must
            // check for it.
            logger.error("Class : " + className + " not found - " + e.getMessage());
        }

        return controller;
    }
}
