package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that indicates whether the class can be used to upload/download files.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiFileTransfer
{
    /**
     * Both flags default to false, so a class marked without values allows neither upload nor
     * download.
     */
    boolean upload() default false;
    boolean download() default false;
}
