/*
 * Takes its copy behaviour from ActiveLinaFileCopyLinaOnly and replaces only getRollbackPhases,
 * which returns null instead of a map of rollback phases.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterLinaFileCopyLinaOnly extends ActiveLinaFileCopyLinaOnly 
{
  private static Logger logger = Logger.getLogger(MasterLinaFileCopyLinaOnly.class);
  
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null;
  }
  
}
