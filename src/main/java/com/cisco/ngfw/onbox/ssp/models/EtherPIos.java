/*
 * Wraps a list of EtherPIo records; the list reference is stored and returned as given, and is
 * null until set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import java.util.List;

public class EtherPIos extends SSPEntity
{
  private List<EtherPIo> etherPIo;

  public List<EtherPIo> getEtherPIo() { 

    return etherPIo; 

  }

  public void setEtherPIo(List<EtherPIo> etherPIo) { 

    this.etherPIo = etherPIo; 

  }

}
