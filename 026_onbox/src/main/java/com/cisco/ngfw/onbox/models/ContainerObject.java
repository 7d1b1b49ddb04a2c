package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * A container of ordered members, tracked by head uuid, tail uuid and member count.
 */
@NodeEntity
public interface ContainerObject {

  // The value to use as index position to add an element at the beginning of a container
  public final static int AT_THE_TOP = 0;
  // The value to use as index position to add an element at the end of a container
  public final static int AT_THE_BOTTOM = -1;

  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  public String getContainedHeadUuid();

  public void setContainedHeadUuid(String containedHeadUuid);

  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  public String getContainedTailUuid();

  public void setContainedTailUuid(String containedTailUuid);

  public Integer getContainedCount();

  public void setContainedCount(Integer containedCount);

  /**
   * Both methods return the new count, so the stored count must stay in step with the actual
   * membership.
   */
  public Integer incrementContainedCount();

  public Integer decrementContainedCount();
}
