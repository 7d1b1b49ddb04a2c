package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.filepolicy.FileList;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * EO data of the global clean list or custom detection list: its type, its file ids and the ids of
 * the SHA lists it gathers.
 */
public class FileListEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("type")
    private String type;

    @JsonProperty("fileIds")
    private List<String> fileIds = new ArrayList<>();

    @JsonProperty("shaLists")
    private List<String> shaLists = new ArrayList<>();

    /**
     * For Jackson: the Snort exporter converts the built data through this class before writing it.
     */
    public FileListEOData() {}

    public FileListEOData(List<? extends SHAList> lists, FileList fileList) {
        setName(fileList.getName());
        setUuid(fileList.getUuid());
        this.type = fileList.getType();
        if (fileList.getFileIds() != null) {
            this.fileIds.addAll(fileList.getFileIds());
        }
        if (lists != null) {
            lists.forEach(list -> this.shaLists.add(list.getUuid()));
        }
    }
}
