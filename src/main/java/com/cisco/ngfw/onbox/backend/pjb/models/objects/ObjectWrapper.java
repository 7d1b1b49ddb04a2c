/*
 * Wraps one object for the Perl object functions. The constructor fixes only the type: uuid and
 * data stay null and the timestamp stays zero until their setters run. The permissions block is
 * created along with the wrapper, and which fields a write includes depends on whether the
 * serializer uses the delete view.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.views.Views;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * Envelope of one object posted to the Perl object functions: the Perl type, the uuid, the object
 * data, a timestamp in seconds and the permission block. The delete view writes the type, the uuid
 * and the data's uuid only.
 */
public class ObjectWrapper {

    @JsonView(Views.DeleteParams.class)
    private String type;

    @JsonView(Views.DeleteParams.class)
    private String uuid;

    @JsonView(Views.DeleteParams.class)
    private ObjectData data;

    /**
     * Kept as a double, so it can hold fractions of a second.
     */
    private double tstamp;

    /**
     * Has no setter, so callers change the block they get from the getter in place; the getter
     * therefore never returns null.
     */
    private Permissions permissions = new Permissions();

    public ObjectWrapper(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ObjectData getData() {
        return data;
    }

    public void setData(ObjectData data) {
        this.data = data;
    }

    public double getTstamp() {
        return tstamp;
    }

    public void setTstamp(double tstamp) {
        this.tstamp = tstamp;
    }

    public Permissions getPermissions() {
        return permissions;
    }
}
