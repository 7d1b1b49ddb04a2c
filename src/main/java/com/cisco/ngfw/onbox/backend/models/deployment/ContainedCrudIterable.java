package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * An {@link Iterable} implementation for contained entities.
 * Allows the user to prepend or append custom objects to the provided iterable list. This gives a transparent layer between the deployment classes and the need to provide custom objects.
 * This iterable returns all prepended values first, then paginates through all contained objects, and finally returns the appended values.
 * @param <T> The entity we wish to iterate through
 * @param <C> The container entity associated with our entities. This container entity will be used to fetch another page of contained objects if required.
 *
 */
public class ContainedCrudIterable<T extends ConfigEntity & ContainedObject, C extends ConfigEntity & ContainerObject<T>> implements Iterable<T> {
    /**
     * Null means the iterator is always empty, even when prepended or appended objects were
     * supplied.
     */
    private C container;
    private Iterable<T> prependedObjects;
    private Iterable<T> appendedObjects;
    private Consumer<T> referenceResolver;

    private final ContainerEntityRepository containerEntityRepository;

    public ContainedCrudIterable(ContainerEntityRepository containerEntityRepository,C container) {
        this(containerEntityRepository, container, null,null, null);
    }

    public ContainedCrudIterable(ContainerEntityRepository containerEntityRepository, C container,Consumer<T> referenceResolver) {
        this(containerEntityRepository, container, null,null, referenceResolver);
    }

    public ContainedCrudIterable(ContainerEntityRepository containerEntityRepository, C container,Iterable<T> prependedObjects){
        this(containerEntityRepository,container, prependedObjects,null, null);
    }

    public ContainedCrudIterable(ContainerEntityRepository containerEntityRepository, C container,Iterable<T> prependedObjects, Iterable<T> appendedObjects){
        this(containerEntityRepository,container, prependedObjects, appendedObjects, null);
    }
    
    public ContainedCrudIterable(ContainerEntityRepository containerEntityRepository, C container,Iterable<T> prependedObjects, Iterable<T> appendedObjects, Consumer<T> referenceResolver){
        this.containerEntityRepository = containerEntityRepository;
        this.container = container;
        this.prependedObjects = prependedObjects;
        this.appendedObjects = appendedObjects;
        this.referenceResolver = referenceResolver;
    }

    @Override
    public Iterator<T> iterator() {
        // A null container yields an empty iterator, so prepended and appended objects are not
        // returned either.
        if (container == null) {
            return Collections.emptyListIterator();
        } else {
            // Each call builds a fresh iterator that restarts paging at offset 0 and calls
            // iterator() again on the prepended and appended iterables.
            return new ContainedIterator<T,C>(
                containerEntityRepository, container, prependedObjects,appendedObjects, referenceResolver);
        }
    }
    
    
    /**
     * Yields prepended objects, then pages of contained objects from the repository, then appended
     * objects. Only the contained objects pass through the reference resolver.
     */
    public static class ContainedIterator<T extends ConfigEntity & ContainedObject, C extends ConfigEntity & ContainerObject<T>> implements Iterator<T>{

        /**
         * Page 0 covers offsets 0 to 99 and page 1 covers 100 to 199.
         */
        protected static final int PAGE_SIZE = 100;

        List<String> containedUuids = null;
        List<T> currentlyLoadedObjects = null;
        Integer currentIndex = null; 
        int currentPage;

        Iterator<T> prependedIter = null; // Custom objects returned before any of the contained objects

        Iterator<T> appendedIter = null; // Custom objects returned only after all contained objects have been returned

        Iterator<T> dbIter = null; // Iterator over the current page of contained objects; replaced with the next page once exhausted

        Consumer<T> referenceResolver = null;

        ContainerEntityRepository containerEntityRepository;
        C container;

        public ContainedIterator(ContainerEntityRepository containerEntityRepository, C container, Iterable<T> prependedObjects, Iterable<T> appendedObjects, Consumer<T> referenceResolver) {
            super();
            this.containerEntityRepository = containerEntityRepository;
            this.container = container;
            currentIndex = 0;
            currentPage = 0;
            if(prependedObjects!=null){
                prependedIter = prependedObjects.iterator();
            }
            if(appendedObjects != null){
                appendedIter = appendedObjects.iterator();
            }
            this.referenceResolver = referenceResolver;
           
        }

        @Override
        public boolean hasNext() {
            // The order matters because hasDBObjects may load a page from the repository. It is
            // only evaluated once the prepended objects are used up.
            return hasPrependedObjects() ||
                hasDBObjects() ||
                hasAppendedObjects();
        }

        private boolean hasPrependedObjects() {
            return null!=prependedIter && prependedIter.hasNext();
        }

        private boolean hasAppendedObjects() {
            return null!=appendedIter && appendedIter.hasNext();
        }

        /**
         * Every call that finds the current page exhausted fetches the next page, so offsets keep
         * rising. After the contained objects are exhausted, each further hasNext or next call
         * issues another repository query.
         */
        private boolean hasDBObjects() {
            if(dbIter!=null && dbIter.hasNext()){
                return true;
            }
            // The repository must return a non-null list. A null list would fail on the next line
            // or inside populateDbIterator.
            populateDbIterator();
            return dbIter.hasNext();
        }

        @Override
        public T next() {
            if(hasPrependedObjects()){
                return prependedIter.next();
            }
            // Calling next() without hasNext() still loads pages as needed, so the ordering holds
            // either way.
            if(hasDBObjects()){
                T next = dbIter.next();
                if(referenceResolver != null) {
                    referenceResolver.accept(next);
                }
                return next;
            }
            if(hasAppendedObjects()){
                return appendedIter.next();
            }
            // When everything is exhausted this returns null rather than throwing
            // NoSuchElementException, so callers must check hasNext.
            return null;
        }

        private void populateDbIterator() {
                
            RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
           
            // The post-increment uses the current page for the offset and then advances it. For
            // example, the third fetch reads offset 200 with a limit of 100.
            List<T> list = containerEntityRepository.getContainedObjects(container, (long) (currentPage++ * PAGE_SIZE), (long) PAGE_SIZE, param);
            dbIter = list.iterator();
        }

    }
    
}
