/*
 * Base of the object data classes. The name and uuid are plain settable values with no checks, so
 * each stays null until set, and subclasses set them through these setters.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.views.Views;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * Common part of the data that an ObjectWrapper carries to Perl: the object's name and uuid. The
 * uuid is also written in the delete view, which is all a delete needs to name the object.
 */
public class ObjectData implements PerlObjectData {

    private String name;

    @JsonView(Views.DeleteParams.class)
    private String uuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
