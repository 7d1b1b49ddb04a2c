package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * References of an exported entry: the uuids of single objects and of object groups. Both lists
 * start empty.
 */
public class DefaultEntry {

    private List<String> objects = new ArrayList<>();

    private List<String> groups = new ArrayList<>();

    public List<String> getObjects() {
        return objects;
    }

    public void setObjects(List<String> objects) {
        this.objects = objects;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
