/*
 * Keeps the behaviour of StartRemoteConfigApply and overrides getRollbackPhases to return null, so
 * this phase contributes no rollback phases of its own.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterStartRemoteConfigApply extends StartRemoteConfigApply
{
  private static Logger logger = Logger.getLogger(MasterStartRemoteConfigApply.class);
  
 
  public MasterStartRemoteConfigApply()
  {
    super();
  }

  @Override
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null;
  }

}
