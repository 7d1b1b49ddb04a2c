package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * An object that the {@link Next} relationship will be rooted from. It surely is an entity that can contain
 * objects more specifically an entity which extends the {@link ContainedObject} interface
 *
 * @param <T> A single contained object's type (There could be no restriction on the 'contained' entity type)
 *
 */
@NodeEntity
public interface ContainerObject<T extends ContainedObject> {

    /**
     * Position values for insertion: 0 places an item first, -1 places it last.
     */
    int AT_THE_TOP = 0;
    int AT_THE_BOTTOM = -1;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String getContainedHeadUuid();

    void setContainedHeadUuid(String containedHeadUuid);

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String getContainedTailUuid();

    void setContainedTailUuid(String containedTailUuid);

    /**
     * The count is boxed, so it may be null; the increment and decrement methods return the new
     * value.
     */
    Integer getContainedCount();

    void setContainedCount(Integer containedCount);

    Integer incrementContainedCount();

    Integer decrementContainedCount();
}
