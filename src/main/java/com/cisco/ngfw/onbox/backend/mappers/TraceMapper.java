package com.cisco.ngfw.onbox.backend.mappers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TraceMapper provides a way for traces to map with intermediate components in
 * a flexible manner without trace code having to do the mapping from traces to
 * specific key in the remapping.
 **/

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceMapper {

    /**
     * Name of the tracetemplate corresponding to the error mapper. The actual
     * mapping key is dervied from the implementation using the information
     * memory mapped based on the trace-map configuration.
     **/
    String name();

    /**
     * tracemap entries registered for both re-mapping back to original
     * mappings-configuration and the identify remapped entries , effectively it
     * registers all entries of trace-map that become part of errors
     **/
    QualifiedPath[] paths();
    
}
