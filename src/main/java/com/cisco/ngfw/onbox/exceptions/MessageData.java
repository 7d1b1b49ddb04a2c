/*
 * Holds a message key plus optional placeholder values, a dotted location path, an offending
 * object and a source entity. Formatting is handed to MessageDataFormatter, which looks the key up
 * in the bundles, falls back to using the key itself as the pattern, and fills {0}, {1}… from
 * getExpressionVariables. The key's dot-separated segments also give the category and code, and
 * the location is turned into camel case when read.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Value object that holds the details about a message
 */
public final class MessageData {

  /**
   * Final, so the key is fixed at construction, unlike the location and variables, which have
   * setters.
   */
  private final String messageTemplate;
  private Object offendingBean;
  private Object sourceEntity = null;
  private String[] expressionVariables;
  private String location;

  public MessageData(String messageTemplate, String... expressionVariables) {
    this(messageTemplate, "", null, expressionVariables);
  }

  public MessageData(String messageTemplate, Object offendingBean, String... expressionVariables) {
    this(messageTemplate, "", offendingBean, expressionVariables);
  }

  public MessageData(String messageTemplate, String location, Object offendingBean) {
    // The null array is later read back by getExpressionVariables as an empty one.
    this(messageTemplate, location, offendingBean, (String[]) null);
  }

  public static MessageData forKey(String messageTemplate) {
    return new MessageData(messageTemplate);
  }

  public static MessageData forKeyWithExpressionVariables(
      String messageTemplate, String... expressionVariables) {
    return new MessageData(messageTemplate, expressionVariables);
  }

  public static MessageData forKeyWithLocation(String messageTemplate, String location) {
    return new MessageData(messageTemplate, location, null, (String[]) null);
  }

  public static MessageData forKeyWithLocationAndOffendingBean(
      String messageTemplate, String location, Object offendingBean) {
    return new MessageData(messageTemplate, location, offendingBean);
  }

  public static MessageData forKeyWithLocationAndExpressionVariables(
      String messageTemplate, String location, String... expressionVariables) {
    return new MessageData(messageTemplate, location, null, expressionVariables);
  }

  @SafeVarargs
  public MessageData(
      String messageTemplate,
      String location,
      Object offendingBean,
      String... expressionVariables) {
    this.messageTemplate = messageTemplate;
    this.location = location;
    this.offendingBean = offendingBean;
    // The varargs array is stored without copying, while the setter copies.
    this.expressionVariables = expressionVariables;
  }

  public String getMessageTemplate() {
    return messageTemplate;
  }

  public Object getOffendingBean() {
    return offendingBean;
  }

  public String[] getExpressionVariables() {
    if (expressionVariables == null) {
      // avoid NPE where MessageFormat format method will do a length check on the array
      return new String[0];
    } else {
      // Hands out a copy, so changes to the returned array don't reach this object.
      return Arrays.copyOf(expressionVariables, expressionVariables.length);
    }
  }

  public void setExpressionVariables(String[] expressionVariables) {
    // A null array throws NullPointerException here rather than being stored.
    Objects.requireNonNull(expressionVariables);
    this.expressionVariables = Arrays.copyOf(expressionVariables, expressionVariables.length);
  }

  public String getMessage() {
    return MessageDataFormatter.getLocalizedMessage(this);
  }

  public String getMessage(Locale locale) {
    return MessageDataFormatter.getLocalizedMessage(this, locale);
  }

  public String getMessage(boolean failMissingResource) {
    return MessageDataFormatter.getLocalizedMessage(this, failMissingResource);
  }

  @Override
  public String toString() {
    // Uses the raw location, not the camel-case form from getLocation.
    if (!StringUtils.isEmpty(location)) {
      return location + " " + getMessage();
    }
    return getMessage();
  }

  public MessageCategory getMessageCategory() {
    // the category is the first dot-separated segment of the message key
    switch (this.messageTemplate.split("\\.")[0]) {
      case "VAL":
        return MessageCategory.VAL;
      case "DEPLOY":
        return MessageCategory.DEPLOY;
      case "GENERAL":
        return MessageCategory.GENERAL;
      // A key whose first segment is unknown, such as "TIMEOUT" or "NET.DOWN", falls back to
      // GENERAL.
      default:
        return MessageCategory.GENERAL;
    }
  }

  public String getMessageCode() {
    // the code is the second dot-separated segment of the message key
    String[] strings = this.messageTemplate.split("\\.");
    // "VAL.NAME_EMPTY" yields "NAME_EMPTY", while a key with no dot such as "TIMEOUT" has one
    // segment and yields null.
    return strings.length >= 2 ? strings[1] : null;
  }

  // Location converted from upper snake case to camel case.
  public String getLocation() {
    return convertFromCapsToCamel(this.location);
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public Object getSourceEntity() {
    return sourceEntity;
  }

  public void setSourceEntity(Object sourceEntity) {
    this.sourceEntity = sourceEntity;
  }

  /**
   * Converts each dot-separated segment on its own and rejoins them with dots, e.g.
   * "ROUTE_TABLE.NEXT_HOP" becomes "routeTable.nextHop". Because split drops trailing empty
   * segments, a trailing dot is lost.
   */
  private String convertFromCapsToCamel(String originalCaps) {
    if (null == originalCaps) {
      return null;
    }
    if (originalCaps.isEmpty()) {
      return originalCaps;
    }
    String[] phrases = originalCaps.split("\\.");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < phrases.length; i++) {
      String phrase = phrases[i];
      convertString(sb, phrase);
      if (i < phrases.length - 1) {
        sb.append('.');
      }
    }
    return sb.toString();
  }

  private void convertString(StringBuilder sb, String origStr) {
    // A segment with any lowercase letter is taken as already converted and copied unchanged, e.g.
    // "nextHop".
    if (origStr.codePoints().anyMatch(Character::isLowerCase)) {
      sb.append(origStr);
      return;
    }

    String[] words = origStr.split("_");
    boolean first = true;
    for (String word : words) {
      // Empty pieces from repeated or leading underscores are skipped, so "__NEXT__HOP" gives
      // "nextHop".
      if (!StringUtils.isEmpty(word)) {
        if (first) {
          first = false;
          sb.append(word.toLowerCase());
        } else {
          // Only non-empty words reach here, so index 0 always exists. Digits pass through, e.g.
          // "IPV4_ADDR" gives "ipv4Addr".
          char[] wordChars = word.toLowerCase().toCharArray();
          wordChars[0] = Character.toUpperCase(wordChars[0]);
          sb.append(wordChars);
        }
      }
    }
  }
}
