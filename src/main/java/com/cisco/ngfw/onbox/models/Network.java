/*
 * Memberless marker interface extending DbEntityReference, marked as an OGM node entity.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public interface Network extends DbEntityReference {
}
