/*
 * IOException subtype thrown for malformed encoded event bytes, such as an out-of-range compound
 * subfield count or a negative string length.
 */
package com.cisco.smx.eventing.event.codec;

import java.io.IOException;

public class EventDecodingException extends IOException{
  static final long serialVersionUID = 1L;

  public EventDecodingException() {
    super();
  }
  public EventDecodingException(String message)
  {
    super(message);
  }
  public EventDecodingException(Throwable cause)
  {
    super(cause);
  }
  public EventDecodingException(String message, Throwable cause)
 
  {
    super(message, cause);
  }

}
