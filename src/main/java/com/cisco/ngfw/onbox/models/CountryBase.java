/*
 * Abstract Neo4j OGM node base for country entities, holding a required non-negative code and an
 * indexed deprecated flag. userEditable always returns false. The getName override adds
 * validation: the name is required, at most 255 characters, and must not contain a semicolon.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.rest.Representation;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@Representation(ifAbstractedIncludeFields = {"code"})
public abstract class CountryBase extends ConfigEntity implements Network, NonUserData {

    private static final int NAME_MAX_LEN = 255;

    // @Range sets only a minimum of 0, so any non-negative Integer passes. For example, 0 and 840
    // pass, -1 fails, and null is caught by @NotNull.
    @NotNull
    @Range(min = 0, message = "VAL.invalidRange")
    protected Integer code;

    // @Index asks Neo4j OGM to index this property on the node.
    @Index
    protected Boolean deprecated;

    public boolean userEditable() {
        return false;
    }

    public Integer getCode() {
        return this.code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    @Override
    @NotNull
    @Length(max = NAME_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return this.name;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }
}
