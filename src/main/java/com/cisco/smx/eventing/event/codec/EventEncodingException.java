/*
 * IOException subtype thrown when a field cannot be encoded, such as a compound field with no
 * subfields or more than 100 of them.
 */
package com.cisco.smx.eventing.event.codec;

import java.io.IOException;

public class EventEncodingException extends IOException{
  static final long serialVersionUID = 1L;

  public EventEncodingException() {
    super();
  }
  public EventEncodingException(String message)
  {
    super(message);
  }
  public EventEncodingException(Throwable cause)
  {
    super(cause);
  }
  public EventEncodingException(String message, Throwable cause)
 
  {
    super(message, cause);
  }

}
