/*
 * Adds no state or behavior: each constructor forwards unchanged to the matching
 * ApplicationException constructor. Messages, cause and toString therefore behave the same, and
 * validation failures can be caught by type.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * An ApplicationException raised for validation failures.
 */
public class ValidationException extends ApplicationException {

  public ValidationException(String messageKey, String... expressionVariables) {
    super(messageKey, expressionVariables);
  }

  public ValidationException(String messageKey, Throwable cause, String... expressionVariables) {
    super(messageKey, cause, expressionVariables);
  }

  public ValidationException(MessageData msg) {
    super(msg);
  }

  public ValidationException(List<MessageData> mssgs) {
    super(mssgs);
  }

  public ValidationException(MessageData msg, Throwable cause) {
    super(msg, cause);
  }

  public ValidationException(List<MessageData> mssgs, Throwable cause) {
    super(mssgs, cause);
  }
}
