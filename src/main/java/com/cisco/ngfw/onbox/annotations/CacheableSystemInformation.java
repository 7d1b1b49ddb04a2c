package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a system information provider whose entity may be served from the cached system information
 * without forcing a refresh.
 * {@link com.cisco.ngfw.onbox.backend.repositories.DefaultSystemInformationRepository} will be using this.
 **/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheableSystemInformation {
}
