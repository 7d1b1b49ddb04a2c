/*
 * Queries the wrapped ConfigEntityDeployEntries by pairing a SQL condition string and its bound
 * values with an in-memory predicate that tests the same thing, and hands both to filterEntries.
 * Lookups by many values, such as leaf class simple names or uuids, are split into pages by
 * PaginatedEntryIterator. That iterator asks a generator for one query per page, and only when
 * hasNext or next reaches that page. getSortedContainedObjectUuids walks one container's entries
 * and builds a uuid-to-next-uuid map for the deploying side and one for the deployed side. It
 * orders each map with NodeDependencySorter and returns the reversed results with the set of
 * affected uuids. The store passed to the constructor is the only state, and every query method
 * reads it.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.utils.NodeDependencySorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigEntityDeployEntries processor that does the query/filter with sql conditions and in-memory filters.
 */
public class ConfigEntityDeployEntriesProcessor
{
    private static Logger LOGGER = LoggerFactory.getLogger(ConfigEntityDeployEntriesProcessor.class);

    /**
     * Upper bound on page size: the PaginatedEntryIterator constructor rejects any pageSize of 900
     * or more, so a generated IN list holds at most 899 placeholders.
     */
    private static final int MAX_SQL_PARAM_COUNT = 900;
    /**
     * Page size used by the overloads without one; for example, 1200 distinct uuids become pages
     * of 500, 500 and 200 values, each queried separately.
     */
    private static final int DEFAULT_PARAM_PAGE_SIZE = 500;
    
    /**
     * Store every lookup delegates to; it is set only through the constructor.
     */
    protected ConfigEntityDeployEntries configEntityDeployEntries = null;
    
    public ConfigEntityDeployEntriesProcessor(ConfigEntityDeployEntries configEntityDeployEntries)
    {
        this.configEntityDeployEntries = configEntityDeployEntries;
    }
    
    public ConfigEntityDeployEntries getConfigEntityDeployEntries()
    {
        return configEntityDeployEntries;
    }

    public ContainerContainedUuidInfo getSortedContainedObjectUuids(String containerUuid)
    {
        return getSortedContainedObjectUuids(containerUuid, null);
    }
    
    /**
     * entryHandler may be null; when given, it is called once per entry of the container, in
     * iteration order, before that entry's next links are read. Each map keeps the uuid as a key
     * even when the entity has no next link in this container, with a null value, so entries
     * without a successor still reach the sorter.
     */
    public ContainerContainedUuidInfo getSortedContainedObjectUuids(String containerUuid, ConfigEntityDeployEntryHandler entryHandler)
    {
        LOGGER.info("getSortedContainedObjectUuids - Starts. containerUuid is {}", containerUuid);
        List<String> deployingContainedUuids = new ArrayList<>();
        List<String> deployedContainedUuids = new ArrayList<>();
        Set<String> affectedContainedUuids = new HashSet<>();
        Map<String, String> deployingNextMap = new HashMap<>();
        Map<String, String> deployedNextMap = new HashMap<>();

        // Yields only entries whose container uuid equals containerUuid; see
        // getContainedObjectEntries.
        Iterator<ConfigEntityDeployEntry> iterator = getContainedObjectEntries(containerUuid);
        ConfigEntityDeployEntry entry = null;
        while (iterator.hasNext()) {
            entry = iterator.next();

            // newEntry sets affected exactly when a deploying entity existed, so this set collects
            // the uuids that have a deploying version.
            if (entry.isAffected()) {
                affectedContainedUuids.add(entry.getUuid());
            }
            if (entryHandler != null) {
                entryHandler.handleConfigEntityDeployEntry(entry);
            }
            // build deploying NextMap - if action is delete, the entity is not in deploying table. So we should skip.
            if (entry.getAction() != ActionType.DEL && entry.getAction() != ActionType.DEL_CONTAINED) {
                // The cast relies on every entry of a container holding a ContainedObject;
                // getDeployingOrDeployedEntity may fetch through the entry's Neo4j fetcher when no
                // entity is held.
                ContainedObject containedObjectDeploying = (ContainedObject) entry.getDeployingOrDeployedEntity();
                Next thisNext = containedObjectDeploying.getNext(containerUuid);
                if (thisNext != null) {
                    deployingNextMap.put(entry.getUuid(), thisNext.getEnd().getUuid());
                } else {
                    deployingNextMap.put(entry.getUuid(), null);
                }
            }

            // build deployed NextMap - if action is create, the entity is not in deployed table. So we should skip.
            if (entry.getDeployedEntity() != null) {
                ContainedObject containedObjectDeployed = (ContainedObject) entry.getDeployedEntity();
                Next thisNext = containedObjectDeployed.getNext(containerUuid);
                if (thisNext != null) {
                    deployedNextMap.put(entry.getUuid(), thisNext.getEnd().getUuid());
                } else {
                    deployedNextMap.put(entry.getUuid(), null);
                }
            }
        }

        // Each map links a uuid to the uuid its next relation ends at; the sorter's output is then
        // reversed, and the reversed lists are the order callers receive.
        deployingContainedUuids.addAll(NodeDependencySorter.sortOneToOneDependency(deployingNextMap));
        deployedContainedUuids.addAll(NodeDependencySorter.sortOneToOneDependency(deployedNextMap));

        // we need reverse of list
        Collections.reverse(deployingContainedUuids);
        Collections.reverse(deployedContainedUuids);

        LOGGER.info(
                "getSortedContainedObjectUuids - Ends. Size of deployingContainedUuids is {}, size of deployedContainedUuids is {}, size of affectedContainedUuids is {}",
                deployingContainedUuids.size(), deployedContainedUuids.size(), affectedContainedUuids.size());
        // The lists are handed over without copying, and the affected set is a HashSet with no
        // defined order.
        return new ContainerContainedUuidInfo(containerUuid, deployingContainedUuids, deployedContainedUuids, affectedContainedUuids);
    }

    /**
     * Convenience form that wraps one class in a one-element list and uses the default page size.
     */
    public Iterator<ConfigEntityDeployEntry> getEntriesByLeafType(final Class<? extends IdEntity> leafClass)
    {
        List<Class<? extends IdEntity>> classes = new ArrayList<Class<? extends IdEntity>>(1);
        classes.add(leafClass);
        return getEntriesByLeafTypes(classes);
    }
    
    public Iterator<ConfigEntityDeployEntry> getEntriesByLeafTypes(Collection<Class<? extends IdEntity>> leafClasses)
    {
        return getEntriesByLeafTypes(DEFAULT_PARAM_PAGE_SIZE, leafClasses);
    }
    
    /**
     * A null or empty collection returns an empty iterator without any query. Classes are reduced
     * to simple names in a LinkedHashSet, so duplicate names (including same-named classes from
     * different packages) collapse into one value and pages keep first-seen order. An invalid
     * paramPageSize throws IllegalArgumentException from the PaginatedEntryIterator constructor.
     */
    public Iterator<ConfigEntityDeployEntry> getEntriesByLeafTypes(int paramPageSize, Collection<Class<? extends IdEntity>> leafClasses)
    {
        if (leafClasses == null || leafClasses.isEmpty()) {
            return Collections.emptyIterator();
        }
        
        Set<String> classSimpleNames = new LinkedHashSet<>(leafClasses.size());
        for (Class<?> cls : leafClasses) {
            classSimpleNames.add(cls.getSimpleName());
        }

        EntryIteratorGenerator<String> itGenerator = new EntryIteratorGenerator<String>() {
            @Override
            public Iterator<ConfigEntityDeployEntry> makeEntryIterator(Collection<String> classSimpleNames)
            {
                return getEntriesByLeafTypesImpl(classSimpleNames);
            }
        };
        PaginatedEntryIterator<String> it = new PaginatedEntryIterator<>(classSimpleNames, paramPageSize, itGenerator);
        
        return it;
    }

    /**
     * For three names the condition becomes "model_class_simple_name IN (?,?,?)" with the names
     * bound in order, and the predicate accepts an entry only if its model class simple name is
     * among them.
     */
    private Iterator<ConfigEntityDeployEntry> getEntriesByLeafTypesImpl(Collection<String> classSimpleNames)
    {
        StringBuilder sb = new StringBuilder("model_class_simple_name IN (");
        appendQuestionMarks(sb, classSimpleNames.size());
        sb.append(')');

        Object[] vals = toObjectArray(classSimpleNames);
        
        final Set<String> namesSet = new HashSet<>(classSimpleNames);
        Predicate<ConfigEntityDeployEntry> inMemoryFilter = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry entry)
            {
                return namesSet.contains(entry.getModelClassSimpleName());
            }
        };
        
        Iterator<ConfigEntityDeployEntry> iterator = configEntityDeployEntries.filterEntries(inMemoryFilter, sb.toString(), vals);

        return iterator;
    }
    
    /**
     * Writes one placeholder and then a comma-led one for each further value, so 3 yields "?,?,?";
     * zero or a negative count throws IllegalArgumentException. Pages from PaginatedEntryIterator
     * are never empty, so they never reach that case.
     */
    private void appendQuestionMarks(StringBuilder sb, int numQuestionMarks)
    {
        if (numQuestionMarks <= 0) {
            throw new IllegalArgumentException("Invalid argument numQuestionMarks: " + numQuestionMarks);
        }

        sb.append('?');
        for (int i = 1; i < numQuestionMarks; ++i) {
            sb.append(",?");
        }
    }
    
    /**
     * Copies the values in the collection's iteration order, which is the order
     * appendQuestionMarks placeholders are bound to.
     */
    private Object[] toObjectArray(Collection<?> coll)
    {
        Object[] vals = new Object[coll.size()];
        int i = -1;
        for (Object val : coll) {
            ++i;
            vals[i] = val;
        }
        return vals;
    }
    
    public ConfigEntityDeployEntry getEntryByUuid(String uuid)
    {
        return configEntityDeployEntries.getEntryByUuid(uuid);
    }

    public Iterator<ConfigEntityDeployEntry> getEntriesByUuids(String... uuids)
    {
        return getEntriesByUuids(DEFAULT_PARAM_PAGE_SIZE, uuids);
    }
    
    /**
     * A null or empty array returns an empty iterator without querying; duplicate uuids are
     * collapsed by the LinkedHashSet while first-seen order is kept for paging.
     */
    public Iterator<ConfigEntityDeployEntry> getEntriesByUuids(int paramPageSize, String... uuids)
    {
        if (null == uuids || uuids.length == 0) {
            return Collections.emptyIterator();
        }

        Set<String> uuidSet = new LinkedHashSet<>(uuids.length);
        for (String uuid : uuids) {
            uuidSet.add(uuid);
        }
        
        EntryIteratorGenerator<String> itGenerator = new EntryIteratorGenerator<String>() {
            @Override
            public Iterator<ConfigEntityDeployEntry> makeEntryIterator(Collection<String> uuids)
            {
                return getEntriesByUuidsImpl(uuids);
            }
        };
        PaginatedEntryIterator<String> it = new PaginatedEntryIterator<>(uuidSet, paramPageSize, itGenerator);
        
        return it;
    }
    
    /**
     * For two uuids the condition is "uuid IN (?,?)" with both bound; the predicate checks
     * membership in a HashSet copy of the same page.
     */
    private Iterator<ConfigEntityDeployEntry> getEntriesByUuidsImpl(Collection<String> uuids)
    {
        Set<String> uuidSet = new HashSet<>(uuids);
        Predicate<ConfigEntityDeployEntry> inMemoryFilter = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry entry)
            {
                return uuidSet.contains(entry.getUuid());
            }
        };
        
        StringBuilder sb = new StringBuilder("uuid IN (");
        appendQuestionMarks(sb, uuids.size());
        sb.append(')');
        Object[] vals = toObjectArray(uuids);
        
        Iterator<ConfigEntityDeployEntry> iterator = configEntityDeployEntries.filterEntries(inMemoryFilter, sb.toString(), vals);

        return iterator;
    }
    
    /**
     * Matches an entry whose deploying or deployed node id equals nodeId. The id's text is
     * formatted straight into the condition against the string columns rather than bound as a
     * parameter. The whole result is consumed and the last match is returned, or null if none
     * matched. A null nodeId throws NullPointerException at toString.
     */
    public ConfigEntityDeployEntry getEntryByNodeId(final Long nodeId)
    {
        Predicate<ConfigEntityDeployEntry> inMemoryFilter = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry entry)
            {
                return nodeId.equals(entry.getDeployingNodeId()) || nodeId.equals(entry.getDeployedNodeId());
            }
        };
        String cond = String.format("deploying_node_id_str='%s' OR deployed_node_id_str='%s'", nodeId.toString(), nodeId.toString());
        
        Iterator<ConfigEntityDeployEntry> iterator = configEntityDeployEntries.filterEntries(inMemoryFilter, cond);
        
        // the last matching entry is returned
        ConfigEntityDeployEntry entry = null;
        while (iterator.hasNext()) {
            entry = iterator.next();
        }
        return entry;
    }

    /**
     * The container uuid is bound as the single parameter, and the predicate repeats the equality
     * check on each entry's container uuid.
     */
    public Iterator<ConfigEntityDeployEntry> getContainedObjectEntries(final String containerUuid)
    {
        Predicate<ConfigEntityDeployEntry> inMemoryFilter = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry entry)
            {
                return containerUuid.equals(entry.getContainerUuid());
            }
        };
        
        Iterator<ConfigEntityDeployEntry> iterator = configEntityDeployEntries.filterEntries(inMemoryFilter, "container_uuid=?", containerUuid);
                
        return iterator;
    }
    
    /**
     * Callback that getSortedContainedObjectUuids invokes for each entry of the container it
     * walks.
     */
    public static interface ConfigEntityDeployEntryHandler
    {
       void handleConfigEntityDeployEntry(ConfigEntityDeployEntry entry);
    }
    
    /**
     * Builds the entry iterator for one page of parameter values; PaginatedEntryIterator calls it
     * once per page, with at most pageSize values and never an empty page.
     */
    public static interface EntryIteratorGenerator<T>
    {
        Iterator<ConfigEntityDeployEntry> makeEntryIterator(Collection<T> parameters);
    }
    
    /**
     * Presents the per-page iterators as one continuous iterator, moving to the next page only
     * after the current one has no more entries.
     */
    public static class PaginatedEntryIterator<T> implements Iterator<ConfigEntityDeployEntry>
    {
        /**
         * List copy of the constructor's collection, so pages can be cut by index in its iteration
         * order.
         */
        private List<T> allParamValues = null;
        private int pageSize = -1;
        private EntryIteratorGenerator<T> iteratorGenerator = null;
        
        /**
         * Start index of the page currently being read; -1 means no page has been requested yet.
         */
        private int currentStartIndex = -1;
        private Iterator<ConfigEntityDeployEntry> currentIterator = null;

        /**
         * Rejects a null or empty parameter collection and a page size outside 1..899 with
         * IllegalArgumentException; the generator itself is not checked.
         */
        public PaginatedEntryIterator(Collection<T> allParams, int pageSize, EntryIteratorGenerator<T> itGenerator)
        {
            if (allParams == null || allParams.isEmpty()) {
                throw new IllegalArgumentException("Invalid parameter - allParams is null or empty");
            }
            if (pageSize <= 0) {
                throw new IllegalArgumentException("Invalid parameter - pageSize = " + pageSize);
            }
            if (pageSize >= MAX_SQL_PARAM_COUNT) {
                throw new IllegalArgumentException("Invalid parameter - pageSize " + pageSize + " is too large, it cannot be >= " + MAX_SQL_PARAM_COUNT);
            }
            
            this.allParamValues = new ArrayList<>(allParams);
            this.pageSize = pageSize;
            
            this.iteratorGenerator = itGenerator;
        }

        /**
         * Moves to the next page only when the current page is used up. A page that yields no rows
         * is skipped and the following page is tried, until one has rows or none remain.
         */
        private void generateNextIterator()
        {
            if (currentIterator != null) {
                if (currentIterator.hasNext()) {
                    return;
                }
            }
            
            // With 1200 values and pageSize 500, successive pages start at 0, 500 and 1000 and end
            // at 500, 1000 and 1200; the next start, 1500, is past the end, so the exhausted last
            // iterator stays current.
            int startIndex = currentStartIndex < 0 ? 0 : currentStartIndex + pageSize;
            if (startIndex >= allParamValues.size()) {
                return;
            }
            
            int endIndex = startIndex + pageSize;
            if (endIndex > allParamValues.size()) {
                endIndex = allParamValues.size();
            }
            
            List<T> thisParams = new ArrayList<>(endIndex-startIndex);
            for (int i = startIndex; i < endIndex; ++i) {
                thisParams.add(allParamValues.get(i));
            }
            
            currentIterator = iteratorGenerator.makeEntryIterator(thisParams);
            currentStartIndex = startIndex;
            // Recursing re-checks the new page: if it produced no entries, the next page is
            // fetched, one level deeper for each consecutive empty page.
            generateNextIterator();
        }
        
        @Override
        public boolean hasNext()
        {
            generateNextIterator();
            // Once every page is used up, currentIterator is the exhausted last one, so this
            // returns false.
            return currentIterator == null ? false : currentIterator.hasNext();
        }

        @Override
        public ConfigEntityDeployEntry next()
        {
            generateNextIterator();
            return currentIterator == null ? null : currentIterator.next();
        }
    }
    
    /**
     * Result holder for getSortedContainedObjectUuids; it stores the given list and set references
     * without copying them.
     */
    public static class ContainerContainedUuidInfo
    {
        private String containerUuid = null;
        private List<String> deployingContainedUuids = null;
        private List<String> deployedContainedUuids = null;
        private Set<String> affectedContainedUuids = null;

        public ContainerContainedUuidInfo(String containerUuid, List<String> deployingContainedUuids,
                List<String> deployedContainedUuids, Set<String> affectedContainedUuids)
        {
            super();
            this.containerUuid = containerUuid;
            this.deployingContainedUuids = deployingContainedUuids;
            this.deployedContainedUuids = deployedContainedUuids;
            this.affectedContainedUuids = affectedContainedUuids;
        }

        public String getContainerUuid()
        {
            return containerUuid;
        }

        public List<String> getDeployingContainedUuids()
        {
            return deployingContainedUuids;
        }

        public List<String> getDeployedContainedUuids()
        {
            return deployedContainedUuids;
        }

        public Set<String> getAffectedContainedUuids()
        {
            return affectedContainedUuids;
        }
    }
}
