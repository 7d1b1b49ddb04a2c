package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
/**
 * Provides information that is necessary to understand actions that can be performed on an entity
 *
 */
public @interface ActionInfo {

    /**
     * Actions that blockedUserActions can list.
     */
    enum ModelAction {
        READ,
        EDIT,
        CREATE,
        DELETE
    }

    /**
     * List of actions that should not be allowed by the user. Default reflects all actions are allowed.
     */
    ModelAction[] blockedUserActions() default {}; 
}
