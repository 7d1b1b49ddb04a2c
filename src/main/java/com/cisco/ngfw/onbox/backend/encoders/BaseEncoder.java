package com.cisco.ngfw.onbox.backend.encoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;
import java.util.function.Consumer;

/**
 * Abstract base encoder service for encoding single entries and for collecting all
 * entries from reader.
 *
 */
public abstract class BaseEncoder<T extends Entity> implements SmartCLIEncoder<T> {

    /**
     * Not supported by default; derived encoders that encode a single entry override it.
     * Throws {@link UnsupportedOperationException}
     *
     * @param reader reader to encode from
     * @return never returns normally unless overridden
     */
    @Override
    public T encode(SmartCLIReader reader) {
        // Encoders that do not override this method fail whenever encode is called.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by default; derived encoders that encode multiple entries override it.
     * Throws {@link UnsupportedOperationException}
     *
     * @param reader reader to encode from
     * @return never returns normally unless overridden
     */
    @Override
    public List<T> encodeAll(SmartCLIReader reader) {
        // Encoders that do not override this method fail whenever encodeAll is called.
        throw new UnsupportedOperationException();
    }

    /**
     * Conditional consumer that can be used for selectively consuming the output
     *
     * @param condition condition on which consumer needs to be called
     * @param consumer  consumer for making decisions
     * @param value     value to be consumed
     * @param <U>       generic type of value
     */
    public <U> void when(Boolean condition, Consumer<? super U> consumer, U value) {
        // A null condition counts as false, so the consumer never runs on a missing flag.
        if (condition != null && condition) {
            consumer.accept(value);
        }
    }

}
