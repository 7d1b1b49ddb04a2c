/*
 * Models a named AS path list holding one or more entries. The name is checked so that it is a
 * number from 1 to 500, and the entries list must hold at least one entry, each checked against
 * its own constraints.
 */
package com.cisco.ngfw.onbox.models.aspath;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.constraintvalidators.SubtypeValidation;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.Range;

/**
 * Implements an ASPath list.
 */
@Template(name = "ASPath", category = "Objects")
public class ASPathList extends SmartCLIEntity {

    /**
     * The digit-only pattern runs only in the SubtypeValidation group, while the range check runs
     * in the default group and reads the string as a number, so 42 passes but 0 and 501 fail.
     */
    @Override
    @NotBlank(message = "VAL.emptyValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "\\d+", message = "VAL.invalidASPathName", groups = SubtypeValidation.class)
    @Range(min = 1, max = 500, message = "VAL.invalidASPathName")
    public String getName() {
	// Returns the inherited name field unchanged; the override carries the constraints above.
	return name;
    }

    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    @Valid
    private List<ASPathEntry> entries = new ArrayList<>();

    public List<ASPathEntry> getEntries() {
	return entries;
    }

    public void setEntries(List<ASPathEntry> entries) {
	this.entries = entries;
    }
}
