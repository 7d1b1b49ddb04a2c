package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for external resources whose model is defined outside this package.
 */
@NodeEntity
public interface ExternalData {
}
