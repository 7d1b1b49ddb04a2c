/*
 * Persisted contract for entities whose list of application filter conditions can be read and
 * replaced.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public interface AppFilterInterface extends DbEntityReference {
    List<ApplicationFilterCondition> getApplicationFilterConditions();

    void setApplicationFilterConditions(List<ApplicationFilterCondition> conditions);
}
