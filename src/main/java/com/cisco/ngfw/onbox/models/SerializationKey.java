/*
 * A management entity with one string field, key, read and replaced only through its getter and
 * setter.
 */
package com.cisco.ngfw.onbox.models;

/**
 * The key that stored secrets are encrypted with; one entry under a fixed uuid, created at first
 * bootstrap.
 */
public class SerializationKey extends ManagementEntity {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
