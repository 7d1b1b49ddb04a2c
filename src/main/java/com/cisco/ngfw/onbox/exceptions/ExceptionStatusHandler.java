/*
 * Contract for choosing the response status that an ApplicationException maps to.
 */
package com.cisco.ngfw.onbox.exceptions;

import org.restlet.data.Status;

public interface ExceptionStatusHandler {

  Status getStatus(ApplicationException exception);
}
