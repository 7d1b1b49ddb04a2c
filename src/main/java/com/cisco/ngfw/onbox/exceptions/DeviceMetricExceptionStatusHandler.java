/*
 * Maps an ApplicationException to a response status. Exceptions that contain
 * VAL.operatorNotSupported or VAL.filterNotSupported become 400 Bad Request, and all others become
 * 503 Service Unavailable.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.stream.Stream;

import org.restlet.data.Status;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricExceptionStatusHandler implements ExceptionStatusHandler {

  @Override
  public Status getStatus(ApplicationException exception) {
    return isClientError(exception) ? Status.CLIENT_ERROR_BAD_REQUEST : Status.SERVER_ERROR_SERVICE_UNAVAILABLE;
  }

  private boolean isClientError(ApplicationException exception) {
    return Stream.of(
        "VAL.operatorNotSupported",
        "VAL.filterNotSupported")
        .anyMatch(exception::contains);
  }
}
