/*
 * Unchecked exception that carries one or more MessageData entries instead of a single text
 * message. Every constructor ends in an initializeMessages overload: a single entry is wrapped in
 * a new one-element list, while a list argument is kept by reference. Callers read the entries
 * back with getAllMessages, search their keys with contains, and toString renders them joined by
 * commas.
 */
package com.cisco.ngfw.onbox.exceptions;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ApplicationException extends RuntimeException {

  private List<MessageData> messages;

  public ApplicationException(String messageKey, String... expressionVariables) {
    MessageData messageData = new MessageData(messageKey, expressionVariables);
    initializeMessages(messageData);
  }

  public ApplicationException(String messageKey, Throwable cause, String... expressionVariables) {
    super(cause);
    MessageData messageData = new MessageData(messageKey, expressionVariables);
    initializeMessages(messageData);
  }

  public ApplicationException(MessageData messageData) {
    initializeMessages(messageData);
  }

  public ApplicationException(List<MessageData> messages) {
    initializeMessages(messages);
  }

  public ApplicationException(MessageData messageData, Throwable cause) {
    super(cause);
    initializeMessages(messageData);
  }

  public ApplicationException(List<MessageData> messages, Throwable cause) {
    super(cause);
    initializeMessages(messages);
  }

  public List<MessageData> getAllMessages() {
    return messages;
  }

  /**
   * Matches substrings of the raw message keys, not the formatted text, e.g. "VAL." finds any
   * validation key.
   */
  public final boolean contains(final String searchString) {
    for (MessageData msg : messages) {
      if (msg.getMessageTemplate().contains(searchString)) {
        return true;
      }
    }
    return false;
  }

  private void initializeMessages(MessageData messageData) {
    messages = new ArrayList<>(1);
    messages.add(messageData);
  }

  private void initializeMessages(List<MessageData> messages) {
    this.messages = messages;
  }

  /**
   * Throwable(cause) sets the detail message to the cause's toString. So with a cause, this shows
   * the class name plus that text. Without one, it joins each entry's own toString after the
   * simple class name, which for a subclass is the subclass name.
   */
  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    String message = Joiner.on(", ").join(this.getAllMessages());
    if (!StringUtils.isEmpty(this.getMessage())) {
      return s + ":" + this.getMessage();
    }
    return (message != null) ? (s + ": " + message) : s;
  }
}
