package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for entities that are not loaded when NgFW
 * loads the Policy.
 *
 */
@NodeEntity
public interface DoNotLoadPolicy {

}
