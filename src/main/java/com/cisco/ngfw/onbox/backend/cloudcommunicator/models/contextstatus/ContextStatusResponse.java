package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus;

import java.util.List;

/**
 * Class to hold the client and exchange status lists of a context status response.
 */
public class ContextStatusResponse {

  /**
   * Both lists are set by whoever fills this object; no default is given, so either may be null
   * until a setter runs.
   */
  private List<StatusInfo> client;
  private List<StatusInfo> exchange;

  public List<StatusInfo> getClient() {
    return client;
  }

  public void setClient(List<StatusInfo> client) {
    this.client = client;
  }

  /**
   * Returns the exchange list as stored; it is not copied.
   */
  public List<StatusInfo> getExchange() {
    return exchange;
  }

  public void setExchange(List<StatusInfo> exchange) {
    this.exchange = exchange;
  }
}
