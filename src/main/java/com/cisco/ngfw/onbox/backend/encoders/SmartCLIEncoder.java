package com.cisco.ngfw.onbox.backend.encoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;

/**
 * Public interface for SmartCLI encoders.
 *
 * @param <T> generic type of {@link Entity} that needs to be encoded
 */
public interface SmartCLIEncoder<T extends Entity> {

    /**
     * encode method that returns the object representation of provided {@link Entity}
     *
     * @param reader {@link SmartCLIReader} instance on which encode operation needs to be performed
     * @return T object representing encoded instance of an entity
     */
    public T encode(SmartCLIReader reader);

    /**
     * encodeAll method that returns an object list of provided {@link Entity}
     *
     * @param reader {@link SmartCLIReader} instance on which encode operation needs to be performed
     * @return List of T object representing encoded instances of an entity
     */
    public List<T> encodeAll(SmartCLIReader reader);
}
