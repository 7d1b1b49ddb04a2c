package com.cisco.ngfw.onbox.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Entity for serving system information through the default API.
 * This is built and stored by {@link com.cisco.ngfw.onbox.backend.repositories.DefaultSystemInformationRepository}.
 *
 * @see com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository
 * @see com.cisco.ngfw.onbox.backend.repositories.SystemInformationProvider
 * @see com.cisco.ngfw.onbox.backend.repositories.DefaultSystemInformationRepository
 * @see com.cisco.ngfw.onbox.models.serializers.SystemInformationSerializer
 **/
public class SystemInformation extends OperationalEntity {
    /**
     * Keys are provider keys; values may be null when a provider returned null.
     */
    private Map<String, IdEntity> systemInformationMap = new HashMap<>();

    /**
     * Returns the first value that is an instance of clazz, subclasses included. HashMap order is
     * unspecified, so with several matches the pick is arbitrary.
     */
    public <T extends IdEntity> Optional<T> ofType(Class<T> clazz) {
        return systemInformationMap.values().stream()
                .filter(clazz::isInstance)
                .findFirst()
                .map(clazz::cast);
    }

    public Map<String, IdEntity> getSystemInformationMap() {
        return systemInformationMap;
    }
}
