package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
import com.cisco.ngfw.onbox.backend.cli.smartcli.TemplateUtil;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.LineValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A customized reader that uses {@link ListIterator} to iterate through the elements under
 * the qualifier node, when using {@link SmartCLI#getLines()} list from {@link #getEntity()},
 * in order to convert a smart cli to the expected object graph model.
 */
public class SmartCLIReader {

    private static final Logger LOGGER = Logger.getLogger(SmartCLIReader.class.getCanonicalName());

    /**
     * Smart cli entity of manager facade (custom reader/writer for smart cli)
     */
    private SmartCLI entity;

    /**
     * A map of selfQualifier and Node instance extracted from {@link #entity} using qualified paths as tree
     */
    private Map<String, Node> nodeMap;

    /**
     * A map of selfQualifier and iterator for the elements on the tree
     */
    private Map<String, ListIterator<Element>> iteratorMap;

    /**
     * A map of selfQualifier and the current variable set
     */
    private Map<String, SmartCLIVariableSet> variableSetMap;

    /**
     * Repository to fetch entity by names
     */
    private ConfigurationEntityRepository repository;

    /**
     * Violations recorded via {@link #addViolation(String, String, String...)}
     */
    private List<MessageData> violations;

    /**
     * Represents a node on a branched line tree.
     */
    private class Node {

        /**
         * Self qualifier
         */
        String qualifier;

        /**
         * A list of elements in the node
         */
        List<Element> elements = new ArrayList<>();

        /**
         * A node is keyed by the line's self qualifier, so all lines sharing that qualifier share
         * one node per parent element.
         */
        private Node(String qualifier) {
            this.qualifier = qualifier;
        }

        /**
         * The element is indexed by qualified path plus "/" plus self id, for example "a/b" with
         * id 2 gives "a/b/2". Child variable sets look up their parent with this same key.
         */
        private void addElement(Map<String, Element> elementMap, SmartCLIVariableSet variableSet) {
            Element element = new Element(variableSet);
            // If two variable sets have the same path and self id, the later one replaces the
            // earlier in the index, but both stay in the element list.
            elementMap.put(String.format("%s/%d", variableSet.getQualifiedPath(), variableSet.getSelfId()), element);
            this.elements.add(element);
        }
    }

    /**
     * Represents an element under a node
     */
    private class Element {

        /**
         * Variable set representation of the element
         */
        SmartCLIVariableSet variableSet;

        /**
         * Child nodes of the element
         */
        List<Node> nodes = new ArrayList<>();

        private Element(SmartCLIVariableSet variableSet) {
            this.variableSet = variableSet;
        }
    }

    /**
     * The iterators start only for root lines. Child nodes get an iterator only when their parent
     * element is reached through getVariableSet.
     */
    public SmartCLIReader(SmartCLI entity) {
        this.entity = entity;
        this.nodeMap = buildTree(entity);
        this.iteratorMap = new HashMap<>();
        this.nodeMap.forEach((qualifier, node) -> {
            // The return value of put is always null here, because every key in nodeMap is unique.
            ListIterator iterator = this.iteratorMap.put(qualifier, node.elements.listIterator());
        });
        this.variableSetMap = new HashMap<>();
        this.violations = new ArrayList<>();
    }

    /**
     * Builds the tree using the qualified paths of the variable sets
     *
     * @param entity smart cli entity object
     * @return a map of selfQualifier and Node instance built
     */
    private Map<String, Node> buildTree(SmartCLI entity) {
        // Only level-0 nodes are returned. Deeper nodes are reachable only as children of an
        // element.
        Map<String, Node> rootNode = new HashMap<>();
        Map<String, Element> elementMap = new HashMap<>();
        // Lines must come parents first. A child looks up its parent element by key, and
        // elementMap.get returns null if the parent line has not been processed yet.
        for (Line line : entity.getLines()) {
            List<SmartCLIVariableSet> variableSets = TemplateUtil.variableSets(line);
            // Every root line with the same self qualifier appends to one shared node, so the
            // elements keep line order.
            if (line.getLevel() == 0) {
                Node node = rootNode.computeIfAbsent(line.getSelfQualifier(), qualifier -> new Node(qualifier));
                for (SmartCLIVariableSet variableSet : variableSets) {
                    node.addElement(elementMap, variableSet);
                }
            } else {
                // This map is new for each line. Variable sets of one line with the same qualified
                // path share one node, and a new node is created for each distinct parent element.
                Map<String, Node> nodeMap = new HashMap<>();
                for (SmartCLIVariableSet variableSet : variableSets) {
                    // The parent key is the path up to its last '/'. For "x/3/y" this is "x/3",
                    // the path "x" with self id 3. A path without '/' makes lastIndexOf return -1,
                    // and substring then throws.
                    String key = variableSet.getQualifiedPath().substring(0,
                            variableSet.getQualifiedPath().lastIndexOf('/'));
                    // Child nodes are grouped by the full qualified path, not by the parent key.
                    // Sets that share a path share one node that is attached to the parent once.
                    Node node = nodeMap.computeIfAbsent(variableSet.getQualifiedPath(), k -> {
                        Node n = new Node(line.getSelfQualifier());
                        elementMap.get(key).nodes.add(n);
                        return n;
                    });
                    node.addElement(elementMap, variableSet);
                }
            }
        }
        return rootNode;
    }

    public SmartCLI getEntity() {
        return entity;
    }

    /**
     * Removes previous variable set (if any) and iterator within each element of the qualifier
     *
     * @param qualifier qualifier of the variable
     * @param iterator  an iterator for the elements within the qualifier node
     */
    private void removePrevious(String qualifier, ListIterator<Element> iterator) {
        // Here we check for previous elements just to remove previous nodes from tree and iterator map
        // when all elements within a qualifier node are read
        if (iterator.hasPrevious()) {
            // Stepping back and then forward leaves the cursor where it was. Only the bookkeeping
            // for the previous element changes.
            Element element = iterator.previous();
            element.nodes.forEach((Node n) -> {
                LOGGER.log(Level.FINE, "removing " + n.qualifier + " from node map");
                // Child iterators are removed by self qualifier. A sibling that uses the same
                // qualifier elsewhere loses its iterator too.
                iteratorMap.remove(n.qualifier);
                nodeMap.remove(n.qualifier);
                variableSetMap.remove(n.qualifier);
            });
            // Clearing the cached set makes the next peek read a fresh element instead of the
            // stale one.
            variableSetMap.remove(qualifier);
            iterator.next();
        }
    }

    /**
     * Fetches the next {@link SmartCLIVariableSet} under a line found using its qualifier
     *
     * @param qualifier qualifier of the line/node
     * @return variable set found; null otherwise
     */
    private SmartCLIVariableSet getVariableSet(String qualifier) {
        // Returns null when the qualifier is unknown, or when it is a child whose parent element
        // has not been read yet.
        ListIterator<Element> iterator = iteratorMap.get(qualifier);
        if (iterator != null) {
            removePrevious(qualifier, iterator);
            if (iterator.hasNext()) {
                Element element = iterator.next();
                // Here we check for next elements just to add next nodes to tree and iterator map when there are
                // more elements within a qualifier node
                element.nodes.forEach((Node n) -> {
                    LOGGER.log(Level.FINE, "adding " + n.qualifier + " to node map");
                    iteratorMap.put(n.qualifier, n.elements.listIterator());
                    nodeMap.put(n.qualifier, n);
                    variableSetMap.remove(n.qualifier);
                });
                variableSetMap.put(qualifier, element.variableSet);
                return element.variableSet;
            }
        }
        // When the node is exhausted, removePrevious has already cleared the cache for the
        // qualifier, so a later peek also returns null.
        return null;
    }

    /**
     * Peeks the {@link SmartCLIVariableSet} under a line found using its qualifier.
     * {@link #getVariableSet(String)} will not be called when the variableSet is already read
     * before for the given qualifier. This call does not advance the iterator.
     *
     * @param qualifier qualifier of the line/node
     * @return variable set found; null otherwise
     */
    private SmartCLIVariableSet peekVariableSet(String qualifier) {
        SmartCLIVariableSet variableSet = variableSetMap.get(qualifier);
        if (null == variableSet) {
            return getVariableSet(qualifier);
        }
        return variableSet;
    }

    /**
     * Resets the iterator of the elements within a branched node.
     *
     * @param qualifier qualified path of the line
     */
    public void resetIterator(String qualifier) {
        if (nodeMap.get(qualifier) != null) {
            iteratorMap.put(qualifier, nodeMap.get(qualifier).elements.listIterator());
        }
    }

    /**
     * Extracts the value of a variable from {@link SmartCLIVariableSet}
     *
     * @param variableName name of the variable whose value should be extracted
     * @param variableSet variable set
     * @return value of the variable if exists; null otherwise
     */
    private String getVariableValue(String variableName, SmartCLIVariableSet variableSet) {
        String value = TemplateUtil.value(variableName, variableSet);
        if (null == value) {
            // The entity lookup only produces a warning. The method still returns null when the
            // variable holds an entity instead of a string.
            ConfigEntity entity = TemplateUtil.entityValue(ConfigEntity.class, variableName, variableSet, null);
            if (entity != null) {
                LOGGER.warning("Attempted to read value property when entity value is present");
            }
        }
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Reads the value of a variable without advancing the iterator towards {@code hasNext()} element
     *
     * @param qualifier qualified path of the line
     * @param variableName name of the variable
     *
     * @return value of the variable if exists; null otherwise
     */
    public String peekValue(String qualifier, String variableName) {
        // Each call can advance the iterator. See peekVariableSet.
        return getVariableValue(variableName, peekVariableSet(qualifier));
    }

    /**
     * Same as {@link #peekValue(String, String)} but uses the default value if the value is null.
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @param defaultValue in case value is null, the default value
     * @return value of the variable if exists; {@code defaultValue} otherwise
     */
    public String peekValue(String qualifier, String variableName, String defaultValue) {
        String value = peekValue(qualifier, variableName);
        return (null == value) ? defaultValue : value;
    }

    /**
     * Reads the enum value of a variable without advancing the iterator towards {@code hasNext()} element
     *
     * @param enumClass integer enum class to be matched with the value
     * @param qualifier qualified path of the line
     * @param variableName name of the variable
     *
     * @return value of the variable if exists; null otherwise
     */
    public <E extends Enum<E> & EnumType> E peekEnumValue(Class<E> enumClass, String qualifier,
                                                          String variableName) {
        // A missing or blank value is passed to toEnum as null.
        return EnumType.toEnum(enumClass, peekValue(qualifier, variableName));
    }

    /**
     * Same as {@link #peekEnumValue(Class, String, String)} but uses the default value if the value is null.
     *
     * @param enumClass integer enum class to be matched with the value
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @param defaultValue in case value is null, the default value
     * @return value of the variable if exists; {@code defaultValue} otherwise
     */
    public <E extends Enum<E> & EnumType> E peekEnumValue(Class<E> enumClass, String qualifier,
                                                          String variableName, E defaultValue) {
        E actualValue = EnumType.toEnum(enumClass, peekValue(qualifier, variableName));
        return (null == actualValue) ? defaultValue : actualValue;
    }

    /**
     * Reads the value of a variable and also advances the iterator towards {@code hasNext()}} element
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @return value of the variable if exists; null otherwise
     */
    public String getValue(String qualifier, String variableName) {
        // Each call reads a new element. Reading two variables from the same element takes one get
        // followed by peeks, or a read followed by peeks.
        return getVariableValue(variableName, getVariableSet(qualifier));
    }

    /**
     * Reads enum value of a variable which must be of integer bearing {@link EnumType}, matching
     * the value that iterator currently points to
     *
     * @param enumClass integer enum class to be matched with the value
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param <E> generic type which must extend both Enum and EnumType
     * @return enum that matches extracted value
     */
    public <E extends Enum<E> & EnumType> E getEnumValue(Class<E> enumClass, String qualifier,
                                                         String variableName) {
        return EnumType.toEnum(enumClass, getValue(qualifier, variableName));
    }

    /**
     * Same as {@link #getEnumValue(Class, String, String)} but uses the default value if the
     * value is null.
     *
     * @param enumClass integer enum class to be matched with the value
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param defaultValue in case value is null, the default value
     * @param <E> generic type which must extend both Enum and EnumType
     * @return enum that matches extracted value
     */
    public <E extends Enum<E> & EnumType> E getEnumValue(Class<E> enumClass, String qualifier,
                                                         String variableName, E defaultValue) {
        E actualValue = getEnumValue(enumClass, qualifier, variableName);
        return (null == actualValue) ? defaultValue : actualValue;
    }

    /**
     * Parses the value of the variable as {@link Short}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @return parsed short value; null if the value is not found or blank
     */
    public Short getShortValue(String qualifier, String variableName) {
        String value = this.getValue(qualifier, variableName);
        // A value that is not numeric or is outside the short range throws NumberFormatException.
        // Only null, and so blank, falls back.
        return value == null ? null : Short.valueOf(value);
    }

    /**
     * Same as {@link #getShortValue(String, String)} but uses the default value if the value is null.
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @param defaultValue in case value is null, the default value
     * @return parsed short value; {@code defaultValue} if the value is not found or blank
     */
    public Short getShortValue(String qualifier, String variableName, Short defaultValue) {
        Short value = this.getShortValue(qualifier, variableName);
        return (null == value) ? defaultValue : value;
    }

    /**
     * Parses the value of the variable as {@link Integer}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @return parsed integer value; null if the value is not found or blank
     */
    public Integer getIntegerValue(String qualifier, String variableName) {
        String value = this.getValue(qualifier, variableName);
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Parses the value of the variable as {@link Integer}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @param defaultValue default value to be returned if value is null
     * @return parsed integer value
     */
    public Integer getIntegerValue(String qualifier, String variableName, Integer defaultValue) {
        String value = this.getValue(qualifier, variableName);
        // A malformed value still throws. The default covers only a missing or blank value.
        return (value == null) ? defaultValue : Integer.valueOf(value);
    }

    /**
     * Parses the value of the variable as {@link Long}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @return parsed long value; null if the value is not found or blank
     */
    public Long getLongValue(String qualifier, String variableName) {
        String value = this.getValue(qualifier, variableName);
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * Parses the value of the variable as {@link Long}. The value returned will be {@code
     * defaultValue} in case there is no value.
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @param defaultValue in case value is null, the default value
     * @return parsed long value; {@code defaultValue} if the value is not found or blank
     */
    public Long getLongValue(String qualifier, String variableName, Long defaultValue) {
        String value = this.getValue(qualifier, variableName);
        return value == null ? defaultValue : Long.valueOf(value);
    }

    /**
     * Parses the value of the variable as {@link Byte}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable
     * @return parsed byte value; null if the value is not found or blank
     */
    public Byte getByteValue(String qualifier, String variableName) {
        String value = this.getValue(qualifier, variableName);
        return value == null ? null : Byte.valueOf(value);
    }

    /**
     *
     * Parses the value of the variable without advancing the iterator associated with
     * the {@code qualifier}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value {@link Short} should be extracted
     * @return parsed short value; null if the value is not found or blank
     */
    public Short peekShortValue(String qualifier, String variableName) {
        String value = this.peekValue(qualifier, variableName);
        return value == null ? null : Short.valueOf(value);
    }

    /**
     *
     * Parses the value of the variable without advancing the iterator associated with
     * the {@code qualifier}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value {@link Integer} should be extracted
     * @return parsed integer value; null if the value is not found or blank
     */
    public Integer peekIntegerValue(String qualifier, String variableName) {
        String value = this.peekValue(qualifier, variableName);
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     *
     * Parses the value of the variable without advancing the iterator associated with
     * the {@code qualifier}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value {@link Integer} should be extracted
     * @param defaultValue default value to be returned if value is null
     * @return parsed integer value
     */
    public Integer peekIntegerValue(String qualifier, String variableName, Integer defaultValue) {
        String value = this.peekValue(qualifier, variableName);
        return (value == null) ? defaultValue : Integer.valueOf(value);
    }

    /**
     * Parses the long value of the variable without advancing the iterator
     * associated with the {@code qualifier}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value {@link Long} should be extracted
     * @return parsed long value; null if the value is not found or blank
     */
    public Long peekLongValue(String qualifier, String variableName) {
        String value = this.peekValue(qualifier, variableName);
        return value == null ? null : Long.valueOf(value);
    }

    /**
     *
     * Parses the byte value of the variable without advancing the iterator
     * associated with the {@code qualifier}
     *
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value {@link Byte} should be extracted
     * @return parsed byte value; null if the value is not found or blank
     */
    public Byte peekByteValue(String qualifier, String variableName) {
        String value = this.peekValue(qualifier, variableName);
        return value == null ? null : Byte.valueOf(value);
    }

    /**
     * Checks whether a line has next item by looking for next element in the iterator
     *
     * @param qualifier qualifier of the node
     * @return true if line has next item; false otherwise
     */
    public boolean hasNext(String qualifier) {
        // An unknown qualifier returns false, and so does a child whose parent element has not
        // been entered.
        ListIterator<Element> iterator = iteratorMap.get(qualifier);
        if (iterator != null) {
            // At the end, the children and the cached set of the last element are released, so
            // hasNext can end a read loop cleanly.
            if (!iterator.hasNext()) {
                removePrevious(qualifier, iterator);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether a line can be read or not
     *
     * @param qualifier qualifier of the node
     * @return true if next item is available and readable; false otherwise
     */
    public boolean read(String qualifier) {
        // This advances the iterator. It is true only while an element exists. A blank or missing
        // variable still counts as readable.
        return getVariableSet(qualifier) != null;
    }

    /**
     * Extracts all values for a variable under a node.
     *
     * @param qualifier qualifier of the branched node
     * @param variableName name of the variable
     * @return list of values found in the elements
     */
    public List<String> getAllValues(String qualifier, String variableName) {
        // Reads the whole node and ignores iterator position, so the cursor does not move. An
        // unknown qualifier gives an empty list. Unlike getValue, blank strings are kept here.
        List<String> values = new ArrayList<>();
        for (Element element : nodeMap.getOrDefault(qualifier, new Node(qualifier)).elements) {
            String value = TemplateUtil.value(variableName, element.variableSet);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Extracts the value of a variable holding entity from {@link SmartCLIVariableSet} without
     * advancing the iterator towards {@code hasNext()} element
     *
     * @param entityClass class of the entity
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param <T> generic type of entity class
     * @return value found
     */
    public <T extends ConfigEntity> T peekEntityValue(Class<T> entityClass, String qualifier,
                                                      String variableName) {
        return TemplateUtil.entityValue(entityClass, variableName, peekVariableSet(qualifier), null);
    }

    /**
     * Extracts the value of a variable holding entity from {@link SmartCLIVariableSet} and also
     * advances the iterator towards {@code hasNext()} element
     *
     * @param entityClass class of the entity
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param <T> generic type of entity class
     * @return value found
     */
    public <T extends ConfigEntity> T getEntityValue(Class<T> entityClass, String qualifier,
                                                     String variableName) {
        return TemplateUtil.entityValue(entityClass, variableName, getVariableSet(qualifier), null);
    }

    /**
     * Extracts all values for an entity-type variable under a node.
     *
     * @param qualifier qualifier of the branched node
     * @param variableName name of the variable
     * @return list of values found in the elements
     */
    public <T extends ConfigEntity> List<T> getAllEntityValues(Class<T> entityClass, String qualifier,
                                                               String variableName) {
        List<T> entityValues = new ArrayList<>();
        for (Element element : nodeMap.getOrDefault(qualifier, new Node(qualifier)).elements) {
            T entityValue = TemplateUtil.entityValue(entityClass, variableName, element.variableSet, null);
            if (entityValue != null) {
                entityValues.add(entityValue);
            }
        }
        return entityValues;
    }

    /**
     * Returns true if any of the given nodes still has elements left to read
     *
     * @param qualifiers qualified paths of the lines to be verified
     * @return true if the iterator of any of the lines has a next element
     */
    public boolean anyEnabled(String... qualifiers) {
        // This does not advance the iterators and does not release exhausted nodes.
        for (String qualifier : qualifiers) {
            Iterator<Element> iterator = iteratorMap.get(qualifier);
            if (iterator != null && iterator.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns number of variable sets added to an existing branched line node object
     *
     * @param qualifier qualifier of the branched node
     * @return number of variable sets/elements represents the line
     */
    public int getSize(String qualifier) {
        // Counts every element of the node as it currently sits in nodeMap, whatever the iterator
        // position.
        Node node = nodeMap.get(qualifier);
        if (node != null) {
            return node.elements.size();
        }
        return 0;
    }

    /**
     * Sets the Configuration Entity Repository representing the objects stored in the DB
     *
     * @param repository smart cli base entity repository
     */
    public void setRepository(ConfigurationEntityRepository repository) {
        this.repository = repository;
    }

    /**
     * Fetches an entity by name from DB
     *
     * @param entityClass class of the entity
     * @param name name of the entity
     * @param <T> generic type of entity
     * @return the fetched entity as instance of the class
     */
    public <T extends ConfigEntity> T getEntityByName(Class<T> entityClass, String name) {
        if (StringUtils.isNotBlank(name)) {
            return repository.getObjectByName(entityClass, CLITemplateManager.getOriginalEntityName(name),
                    new RepositoryParam());
        }
        return null;
    }

    /**
     * Fetches a list of entities with the given name for individual entities joined by white-space
     *
     * @param entityClass class of the entity
     * @param names String containing individual entity names separated by white-space
     * @param <T> generic type of entity
     * @return the fetched entities for each name as list of instances of the given class.
     */
    private <T extends ConfigEntity> List<T> fetchEntitiesByNames(Class<T> entityClass, String names) {
        if (StringUtils.isNotBlank(names)) {
            // Splits on single spaces, so two spaces in a row give an empty name, which maps to a
            // null entry in the list.
            return Arrays.stream(names.split(" "))
                    .map(n -> getEntityByName(entityClass, n))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Fetches a list of entities for the given value string
     *
     * @param entityClass class of the entity
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param <T> generic type of entity
     * @return the fetched entities as list of instances of the given class.
     */
    public <T extends ConfigEntity> List<T> getEntitiesByNames(Class<T> entityClass, String qualifier,
                                                               String variableName) {
        return fetchEntitiesByNames(entityClass, getValue(qualifier, variableName));
    }

    /**
     * Fetches a list of entities for the given value string
     *
     * @param entityClass class of the entity
     * @param qualifier qualifier of the line containing the variable
     * @param variableName name of the variable whose value should be extracted
     * @param <T> generic type of entity
     * @return the fetched entities as list of instances of the given class.
     */
    public <T extends ConfigEntity> List<T> peekEntitiesByNames(Class<T> entityClass, String qualifier,
                                                                String variableName) {
        return fetchEntitiesByNames(entityClass, peekValue(qualifier, variableName));
    }
    
    /**
     * Creates an instance of message data for violation of the line represented by the qualifier
     *
     * @param qualifier line qualifier
     * @param messageTemplate message template
     * @param expressionVariables variables used in the message template
     */
    public void addViolation(String qualifier, String messageTemplate, String... expressionVariables) {
        // Only a qualifier that has been read or peeked, and not released, can have violations,
        // because the message is tied to the cached set.
        SmartCLIVariableSet variableSet = variableSetMap.get(qualifier);
        if (null == variableSet) {
            throw new IllegalArgumentException("No variable set found for the qualifier " + qualifier);
        }
        violations.add(LineValidator.message(variableSet, messageTemplate, expressionVariables));
    }

    /**
     * Returns true if violations for the smart-cli input data is recorded via {@link #addViolation(String, String, String...)};
     * false otherwise.
     *
     * @return true if the {@link #violations} is not empty; false otherwise
     */
    public boolean hasViolations() {
        return !violations.isEmpty();
    }

    /**
     * Returns list of message data created for violations of the smart-cli input data
     *
     * @return list of violations created by {@link #addViolation(String, String, String...)}
     */
    public List<MessageData> getViolations() {
        // Returns the list itself, so callers see later additions.
        return violations;
    }
}
