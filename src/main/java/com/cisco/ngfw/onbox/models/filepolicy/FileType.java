/*
 * Describes one file type with the rule actions it allows, its support for each kind of analysis
 * and whether it is an archive. Neo4j OGM stores it as a graph node labelled FileType. isSame
 * compares every field, so a reload can tell a changed type from an unchanged one. The name field
 * comes from the base classes and is set by the full constructor together with the fields declared
 * here.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.filepolicy.enums.DynamicAnalysis;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileDirection;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.cisco.ngfw.onbox.models.filepolicy.enums.LocalMalwareAnalysis;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareCapabilities;
import com.cisco.ngfw.onbox.models.filepolicy.enums.SperoAnalysis;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * A file type: the rule actions and malware analyses it supports and the direction it is detected
 * in.
 */
@NodeEntity(label = "FileType")
public class FileType extends FileTypeBase {

    /**
     * The numeric id, compared by isSame, used by FileTypeCategory to compare its members, and
     * written by FileTypeIdMixin as the whole serialized form.
     */
    private Integer fileTypeId;

    /**
     * Compared as a whole by isSame through Set.equals, so order and set class do not matter:
     * {BLOCK_FILES, DETECT_FILES} equals {DETECT_FILES, BLOCK_FILES}.
     */
    private Set<FileRuleActionType> ruleActions = new HashSet<>();

    private String description;

    private FileDirection direction;

    private DynamicAnalysis dynamicAnalysis;

    private LocalMalwareAnalysis localMalwareAnalysis;

    private SperoAnalysis speroAnalysis;

    /**
     * Primitive, so false unless set.
     */
    private boolean archive;

    private Set<MalwareCapabilities> malwareCapabilities = new HashSet<>();

    /**
     * Neo4j OGM builds entities through a no-argument constructor before filling their fields.
     */
    public FileType() {
        super();
    }

    /**
     * Keeps the passed sets themselves, not copies, so a caller that later changes one of them
     * changes this type too; null sets are kept as null.
     */
    public FileType(Integer fileTypeId, String name, Set<FileRuleActionType> ruleActions, String description,
            FileDirection direction, DynamicAnalysis dynamicAnalysis, LocalMalwareAnalysis localMalwareAnalysis,
            SperoAnalysis speroAnalysis, boolean archive, Set<MalwareCapabilities> malwareCapabilities) {
        super();
        this.fileTypeId = fileTypeId;
        this.name = name;
        this.ruleActions = ruleActions;
        this.description = description;
        this.direction = direction;
        this.dynamicAnalysis = dynamicAnalysis;
        this.localMalwareAnalysis = localMalwareAnalysis;
        this.speroAnalysis = speroAnalysis;
        this.archive = archive;
        this.malwareCapabilities = malwareCapabilities;
    }

    /**
     * Enums are compared with ==, sets and boxed values with Objects.equals, so two nulls count as
     * equal; an instance of a subclass also passes the type check. Two types that differ only in
     * archive are not the same.
     */
    @Override
    public boolean isSame(Object other) {
        if (!(other instanceof FileType)) {
            return false;
        }
        FileType type = (FileType) other;
        return Objects.equals(fileTypeId, type.fileTypeId) && Objects.equals(name, type.name)
                && Objects.equals(ruleActions, type.ruleActions) && Objects.equals(description, type.description)
                && direction == type.direction && dynamicAnalysis == type.dynamicAnalysis
                && localMalwareAnalysis == type.localMalwareAnalysis && speroAnalysis == type.speroAnalysis
                && archive == type.archive && Objects.equals(malwareCapabilities, type.malwareCapabilities);
    }

    public Integer getFileTypeId() {
        return fileTypeId;
    }

    public void setFileTypeId(Integer fileTypeId) {
        this.fileTypeId = fileTypeId;
    }

    public Set<FileRuleActionType> getRuleActions() {
        return ruleActions;
    }

    public void setRuleActions(Set<FileRuleActionType> ruleActions) {
        this.ruleActions = ruleActions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FileDirection getDirection() {
        return direction;
    }

    public void setDirection(FileDirection direction) {
        this.direction = direction;
    }

    public DynamicAnalysis getDynamicAnalysis() {
        return dynamicAnalysis;
    }

    public void setDynamicAnalysis(DynamicAnalysis dynamicAnalysis) {
        this.dynamicAnalysis = dynamicAnalysis;
    }

    public LocalMalwareAnalysis getLocalMalwareAnalysis() {
        return localMalwareAnalysis;
    }

    public void setLocalMalwareAnalysis(LocalMalwareAnalysis localMalwareAnalysis) {
        this.localMalwareAnalysis = localMalwareAnalysis;
    }

    public SperoAnalysis getSperoAnalysis() {
        return speroAnalysis;
    }

    public void setSperoAnalysis(SperoAnalysis speroAnalysis) {
        this.speroAnalysis = speroAnalysis;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public Set<MalwareCapabilities> getMalwareCapabilities() {
        return malwareCapabilities;
    }

    public void setMalwareCapabilities(Set<MalwareCapabilities> malwareCapabilities) {
        this.malwareCapabilities = malwareCapabilities;
    }
}
