/*
 * Exposes a tracer over an array both as the array tracer itself and as per-element tracers, which
 * Tracer.asArray builds once at construction with indexed traces.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Arrays;
import java.util.Iterator;

public class TracerArray<T> extends Tracer<T[]> implements Iterable<Tracer<T>> {
    private Tracer<T>[] array;
    public TracerArray(Tracer<T[]> clone) {
        super(clone);
        this.array = Tracer.asArray(clone);
    }

    public Tracer<T>[] getTracers(){
        // Returns a copy, so callers cannot replace the stored element tracers.
        return Arrays.copyOf(this.array, this.array.length);
    }

    @Override
    public Iterator<Tracer<T>> iterator() {
        return new Iterator<Tracer<T>>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return array.length > index  ;
            }

            @Override
            public Tracer<T> next() {
                return array[index++];
            }
        };
    }
}
