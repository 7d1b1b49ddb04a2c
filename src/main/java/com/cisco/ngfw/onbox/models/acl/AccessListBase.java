/*
 * Empty abstract node-entity base that the standard and extended access lists extend.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class AccessListBase extends SmartCLIEntity {

}
