package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This interface provides information about the human readable format for types.
 */
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface EOTypeInfo {

    /**
     * 
     * @return Human readable format of the type (i.e. "Host", "TcpPort", "UserGroup", etc).
     */
    String eoType();
}
