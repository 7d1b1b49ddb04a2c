/*
 * Test repository that hands out a fixed serial number with no backing service. The entity is
 * built on the first getEntity call and reused, and createEntity stores nothing and returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.SerialNumber;

import javax.validation.constraints.NotNull;

public class SerialNumberMockData extends SerialNumberRepository {

    private SerialNumber serialNumber;

    @Override
    public String getSerialNumber() {
        return getEntity(null, null).getSerial();
    }

    @Override
    public SerialNumber getEntity(String uuid, RepositoryParam<?> param) {
        // The uuid and param arguments are ignored.
        if (serialNumber == null) {
            serialNumber = new SerialNumber();
            serialNumber.setSerial("JAD1234567");
        }
        return serialNumber;
    }

    @Override
    public SerialNumber createEntity(@NotNull Class<SerialNumber> entityClass, @NotNull SerialNumber newObject, @NotNull RepositoryParam param) {
        return null;
    }
}
