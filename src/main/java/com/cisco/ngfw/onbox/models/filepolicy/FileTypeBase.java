/*
 * Root of the file type data: every instance reports itself as not user editable, and each
 * subclass decides through isSame what counts as unchanged.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.NonUserData;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base of the file types and file type categories that the vulnerability database brings; users
 * only refer to them from file rules.
 */
@NodeEntity
public abstract class FileTypeBase extends ConfigEntity implements NonUserData, DbEntityReference {

    /**
     * Returns false for every instance; neither FileType nor FileTypeCategory overrides it.
     */
    public boolean userEditable() {
        return false;
    }

    /**
     * Whether the other holds the same data, so a reload of the database data leaves it as it is.
     */
    public abstract boolean isSame(Object other);
}
