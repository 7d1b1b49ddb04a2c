/*
 * Inherits SendAppSyncDoneMsg and answers the rollback lookup with the phase map that
 * DeploymentHelper returns for the "DEFAULT_MASTER_ROLLBACK" key and the given context.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MasterSendAppSyncDoneMsg extends SendAppSyncDoneMsg
{
  private static Logger logger = Logger.getLogger(MasterSendAppSyncDoneMsg.class);
  
  @Override
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
  {    
    return DeploymentHelper.getRollbackPhases(context, "DEFAULT_MASTER_ROLLBACK");
  }

}
