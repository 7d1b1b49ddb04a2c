/*
 * Reuses LinaFileCopy unchanged except for the rollback lookup, which returns null, so this phase
 * supplies no rollback phases of its own.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterLinaFileCopy extends LinaFileCopy
{
  private static Logger logger = Logger.getLogger(MasterLinaFileCopy.class);
  
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null;
  }

}
