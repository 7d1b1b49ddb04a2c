/*
 * Ordered key-value payload assembled through a Builder. build shares the builder's map rather
 * than copying it, so appends made after build show up in the message. A repeated key replaces its
 * value but keeps its first position.
 */
package com.cisco.ngfw.onbox.external.sse;

import java.util.LinkedHashMap;

public class SseMessage {
    private final LinkedHashMap<String, Object> values;

    private SseMessage(Builder builder) {
        values = builder.data;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public LinkedHashMap<String, Object> values() {
        return values;
    }

    public static class Builder {
        private final LinkedHashMap<String, Object> data = new LinkedHashMap<>();

        private Builder() {}

        public void append(String key, Object value) {
            data.put(key, value);
        }

        public SseMessage build() {
            return new SseMessage(this);
        }
    }
}
