/*
 * Keeps the behaviour of NotifyLinaApply and overrides getRollbackPhases to return null, so this
 * phase contributes no rollback phase map.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterNotifyLinaApply extends NotifyLinaApply
{
  private static Logger logger = Logger.getLogger(MasterNotifyLinaApply.class);
  
  public MasterNotifyLinaApply()
  {
    super();
  }

  @Override
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {
    return null;
  }

}
