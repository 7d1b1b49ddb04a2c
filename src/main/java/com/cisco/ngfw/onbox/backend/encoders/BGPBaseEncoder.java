package com.cisco.ngfw.onbox.backend.encoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;
import java.util.Map;

/**
 * Abstract encoder that need to be extended for encoding BGP resource.
 * This adds qualifier-context variants of the methods from {@link BaseEncoder},
 * which are not supported for BGP.
 *
 * @param <T> generic type of {@link Entity} that needs to be encoded as part of BGP
 */
public abstract class BGPBaseEncoder<T extends Entity> extends BaseEncoder<T> {

    /**
     * Not supported for BGP; always throws {@link UnsupportedOperationException}
     *
     * @param qualifierContext qualifier context
     * @param reader           reader to encode from
     * @return never returns normally
     */
    public T encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The qualifier-context variants always throw here, so BGP encoders must use the plain
        // encode(reader) methods.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for BGP; always throws {@link UnsupportedOperationException}
     *
     * @param qualifierContext qualifier context
     * @param reader           reader to encode from
     * @return never returns normally
     */
    public List<T> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // This also always throws, the same as encode with a qualifier context.
        throw new UnsupportedOperationException();
    }
}
