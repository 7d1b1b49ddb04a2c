/*
 * Groups file types under one category id and compares categories by their members' ids alone.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A category of file types, such as office documents; a file rule may name categories in place of
 * single types.
 */
public class FileTypeCategory extends FileTypeBase {

    private Integer fileTypeCategoryId;

    /**
     * Sorted by the natural ordering of FileType, which this TreeSet needs since no comparator is
     * given.
     */
    private SortedSet<FileType> fileTypes = new TreeSet<>();

    public FileTypeCategory() {
        super();
    }

    public FileTypeCategory(Integer fileTypeCategoryId, String name, SortedSet<FileType> fileTypes) {
        super();
        this.fileTypeCategoryId = fileTypeCategoryId;
        this.name = name;
        this.fileTypes = fileTypes;
    }

    /**
     * Same id, name and file type ids.
     */
    @Override
    public boolean isSame(Object other) {
        if (!(other instanceof FileTypeCategory)) {
            return false;
        }
        FileTypeCategory category = (FileTypeCategory) other;
        // Since only member ids count, a member type whose description changed leaves the category
        // the same; members with ids 3 and 1 against members with ids 1 and 3 both give [1, 3] and
        // match.
        return Objects.equals(fileTypeCategoryId, category.fileTypeCategoryId) && Objects.equals(name, category.name)
                && getFileTypeIds().equals(category.getFileTypeIds());
    }

    /**
     * Collects into a TreeSet of Integer, which throws NullPointerException on a null id, so every
     * member needs a fileTypeId; duplicate ids collapse into one.
     */
    private SortedSet<Integer> getFileTypeIds() {
        return fileTypes.stream().map(FileType::getFileTypeId).collect(Collectors.toCollection(TreeSet::new));
    }

    public Integer getFileTypeCategoryId() {
        return fileTypeCategoryId;
    }

    public void setFileTypeCategoryId(Integer fileTypeCategoryId) {
        this.fileTypeCategoryId = fileTypeCategoryId;
    }

    public SortedSet<FileType> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(SortedSet<FileType> fileTypes) {
        this.fileTypes = fileTypes;
    }
}
