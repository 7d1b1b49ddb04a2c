package com.cisco.ngfw.onbox.models.communitylist;

import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * The type Community list base.
 *
 */
@NodeEntity
public abstract class CommunityListBase extends SmartCLIEntity {

}
