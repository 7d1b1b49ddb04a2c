/*
 * Pairs a collection tracer with per-element tracers that Tracer.asList builds once at
 * construction with indexed traces. These element tracers back iteration, indexing, filtering and
 * equality.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TracerList<T> extends Tracer<Collection<T>> implements  Iterable<Tracer<T>> {
    private List<Tracer<T>> tracerList;

    public TracerList(Tracer<Collection<T>> clone) {
        super(clone);
        this.tracerList = Tracer.asList(clone);
    }

    public List<Tracer<T>> filterList(Predicate<? super T> predicate) {
        // Drops element tracers whose value is absent or fails the predicate.
        return tracerList.stream().filter( t -> t.filter(predicate).isPresent()).collect(Collectors.toList());
    }

    public List<Tracer<T>> excludeAll(List<Tracer<T>> removeTracers) {
        // Membership uses Tracer.equals, so an element goes when its value equals a removed
        // tracer's value, whatever its trace.
        return tracerList.stream().filter( t -> !removeTracers.contains(t)).collect(Collectors.toList());
    }

    public boolean isEmpty() {
        return tracerList.isEmpty();
    }

    @Override
    public boolean isPresent() {
        // An absent collection and an empty one both count as not present.
        return !isEmpty();
    }

    public int size() {
        return tracerList.size();
    }

    public List<Tracer<T>> getTracers(){
       // Returns the internal list, so changes to it alter this TracerList.
       return this.tracerList;
    }


    @Override
    public Iterator<Tracer<T>> iterator() {
       return tracerList.iterator();
    }

    public Tracer<T> get(int index) {
        return tracerList.get(index);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof TracerList) {
            TracerList other = (TracerList) obj;
            return this.tracerList.equals(other.tracerList);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.tracerList.hashCode();
    }


}
