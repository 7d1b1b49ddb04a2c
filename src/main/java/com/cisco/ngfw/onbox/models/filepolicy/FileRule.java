/*
 * Plain rule data: the annotations state what validation demands, and the getters and setters
 * replace fields without any checks of their own. File types and categories sit in sorted sets,
 * the other choices in hash sets.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.filepolicy.enums.ApplicationProtocols;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileDirection;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareAnalysisOptions;
import com.cisco.ngfw.onbox.models.filepolicy.enums.StoreFiles;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * A rule of a file policy: the files it matches (types and categories, protocol, direction) and
 * what it does with them.
 */
public class FileRule extends FTDRuleBase {

    /**
     * Bean Validation lets a null value pass, so description is optional; a non-null value must
     * hold no semicolon and, because the dot does not match line breaks, no newline either, while
     * an empty string passes.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Has no default, so a newly built rule fails validation until an action is set.
     */
    @NotNull(message = "VAL.nullValue")
    private FileRuleActionType ruleAction;

    @NotNull(message = "VAL.nullValue")
    private ApplicationProtocols applicationProtocols = ApplicationProtocols.ANY;

    /**
     * Like the protocol: ANY by default, and only an explicit null fails validation.
     */
    @NotNull(message = "VAL.nullValue")
    private FileDirection directionOfTransfer = FileDirection.ANY;

    /**
     * A TreeSet without a comparator orders and deduplicates by the elements' compareTo, not by
     * equals or isSame, so two FileType objects that compare as equal are kept once.
     */
    private SortedSet<FileType> fileTypes = new TreeSet<>();

    private SortedSet<FileTypeCategory> fileTypeCategories = new TreeSet<>();

    /**
     * Declared with the concrete HashSet type, in the getter and setter as well, so callers must
     * pass a HashSet rather than any Set.
     */
    private HashSet<MalwareAnalysisOptions> malwareAnalysisOptions = new HashSet<>();

    private Set<StoreFiles> storeFiles = new HashSet<>();

    /**
     * Primitive, so false when never set; its getter is named getReset rather than isReset.
     */
    private boolean reset;

    /**
     * A Boolean defaulting to FALSE; because the getter is getIsSystemDefined, Jackson names the
     * property isSystemDefined.
     */
    private Boolean isSystemDefined = Boolean.FALSE;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FileRuleActionType getRuleAction() {
        return ruleAction;
    }

    public void setRuleAction(FileRuleActionType ruleAction) {
        this.ruleAction = ruleAction;
    }

    public ApplicationProtocols getApplicationProtocols() {
        return applicationProtocols;
    }

    public void setApplicationProtocols(ApplicationProtocols applicationProtocols) {
        this.applicationProtocols = applicationProtocols;
    }

    public FileDirection getDirectionOfTransfer() {
        return directionOfTransfer;
    }

    public void setDirectionOfTransfer(FileDirection directionOfTransfer) {
        this.directionOfTransfer = directionOfTransfer;
    }

    public SortedSet<FileType> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(SortedSet<FileType> fileTypes) {
        this.fileTypes = fileTypes;
    }

    public SortedSet<FileTypeCategory> getFileTypeCategories() {
        return fileTypeCategories;
    }

    public void setFileTypeCategories(SortedSet<FileTypeCategory> fileTypeCategories) {
        this.fileTypeCategories = fileTypeCategories;
    }

    public HashSet<MalwareAnalysisOptions> getMalwareAnalysisOptions() {
        return malwareAnalysisOptions;
    }

    public void setMalwareAnalysisOptions(HashSet<MalwareAnalysisOptions> malwareAnalysisOptions) {
        this.malwareAnalysisOptions = malwareAnalysisOptions;
    }

    public Set<StoreFiles> getStoreFiles() {
        return storeFiles;
    }

    public void setStoreFiles(Set<StoreFiles> storeFiles) {
        this.storeFiles = storeFiles;
    }

    public boolean getReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }
}
