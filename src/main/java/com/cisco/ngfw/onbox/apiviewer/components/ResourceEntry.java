package com.cisco.ngfw.onbox.apiviewer.components;

import org.apache.commons.io.FilenameUtils;

/**
 * Class used to store information of resources when the annotation processor is processing the models
 */
public class ResourceEntry {
    // The path of the resource
    private final String path;
    // The content of the resource
    private final String content;
    // The base name of the resource, i.e. Device for '/path/to/Device.yaml'
    private final String baseName;
    // The file extension of the resource, i.e. 'json' for 'Device.json'
    private final String fileExtension;

    public ResourceEntry(String path, String content) {
        this.path = path;
        this.content = content;
        // Both results come from the last path segment; "/a/Device.yaml" gives "Device" and
        // "yaml", and a name with no dot gives an empty extension.
        this.baseName = FilenameUtils.getBaseName(path);
        this.fileExtension = FilenameUtils.getExtension(path);
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
