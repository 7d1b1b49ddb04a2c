/*
 * A runtime, inherited class-level marker carrying one deployment flag.
 */
package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface DeployMetaInfo
{
    /**
     * A class that omits this attribute is treated as false.
     */
    boolean requiresFirewallStatusUpdate() default false;
}
