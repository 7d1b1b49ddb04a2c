package com.cisco.ngfw.onbox.backend.mappers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * QualifiedPath is a way to qualify
 * the query path based on certain properties derived
 * from the configuration of the object.
 **/
@Target(ElementType.TYPE_USE)
@Retention(RetentionPolicy.RUNTIME)
public @interface QualifiedPath {

    /**
     * Key value
     **/
    String key();

    /**
     * SmartCli path location
     **/
    String value();
}
