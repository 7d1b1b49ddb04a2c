/*
 * Checked exception whose cause is the given ApplicationException, which getApplicationException
 * casts back.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * Checked exception that wraps an ApplicationException.
 */
public class NGFWApplicationException extends Exception {

  public ApplicationException getApplicationException() {
    return (ApplicationException) this.getCause();
  }

  public NGFWApplicationException(ApplicationException ex) {
    super(ex);
  }
}
