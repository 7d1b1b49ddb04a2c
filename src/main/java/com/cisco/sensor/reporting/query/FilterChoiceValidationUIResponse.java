/*
 * Builds the UI response for one filter value check. The constructor packs the validity flag, the
 * filter name and, when the error text is not empty, that text into one result map. It then
 * appends the map to the token result list.
 */
package com.cisco.sensor.reporting.query;

import com.cisco.smx.reporting.query.ReportsUIResponseObject;
import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * this class generates response/errors for a filter choice value
 */
public class FilterChoiceValidationUIResponse extends ReportsUIResponseObject
{
  private List<Map<String, Object>> tokenResults = new ArrayList<Map<String, Object>>();

  public FilterChoiceValidationUIResponse(
    String target, String message,
    FilterValueValidationResponse validationResponse) 
  {

    super(target,message);
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("valid", validationResponse.isValid);
    result.put("name", validationResponse.filterName );
    if(!validationResponse.errorMessage.isEmpty())
    {
      List<String> errors = new ArrayList<String>();
      // The message is wrapped in quotes and the list is stored as its toString form, so "errors"
      // holds text such as ["bad value"] rather than a list object.
      errors.add("\"" + validationResponse.errorMessage +"\"");
      result.put("errors", errors.toString());
    }
    this.addTokenResult(result);
  }
  public void addTokenResult(Map<String, Object> result)
  {
    tokenResults.add(result);
  }
}
