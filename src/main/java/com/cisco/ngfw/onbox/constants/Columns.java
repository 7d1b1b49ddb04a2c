/*
 * Column-name constants for intrusion rule diff rows, where each rule field appears twice,
 * prefixed NEW_ and OLD_, beside four unprefixed keys. Both classes block instantiation with
 * private constructors.
 */
package com.cisco.ngfw.onbox.constants;

public class Columns {

  private Columns() {
    // Private constructor to hide the implicit public one
  }

  /**
   * Each NEW_ and OLD_ pair shares one base name, such as msg or rule_text, so the two versions of
   * a rule line up column by column.
   */
  public static class IntrusionRuleDiff {

    // new
    public static final String NEW_ID = "NEW_id";

    public static final String NEW_MESSAGE = "NEW_msg";

    public static final String NEW_GID = "NEW_gid";

    public static final String NEW_SID = "NEW_sid";

    public static final String NEW_REVISION = "NEW_rev";

    public static final String NEW_RULE_TEXT = "NEW_rule_text";

    // old
    public static final String OLD_ID = "OLD_id";

    public static final String OLD_MESSAGE = "OLD_msg";

    public static final String OLD_GID = "OLD_gid";

    public static final String OLD_SID = "OLD_sid";

    public static final String OLD_REVISION = "OLD_rev";

    public static final String OLD_RULE_TEXT = "OLD_rule_text";

    public static final String UUID = "uuid";

    public static final String KIND = "kind";

    public static final String NAME = "name";

    public static final String RULE_DATA = "ruleData";

    private IntrusionRuleDiff() {
      // Private constructor to hide the implicit public one
    }
  }
}
