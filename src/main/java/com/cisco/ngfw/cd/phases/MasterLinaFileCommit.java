/*
 * Inherits all commit behaviour from LinaFileCommit and overrides only the rollback lookup, which
 * returns null, so this phase supplies no rollback phases.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterLinaFileCommit extends LinaFileCommit
{
  private static Logger logger = Logger.getLogger(MasterLinaFileCommit.class);
  
  public MasterLinaFileCommit()
  {
    super();
  }

  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null; 
  }
  
}
