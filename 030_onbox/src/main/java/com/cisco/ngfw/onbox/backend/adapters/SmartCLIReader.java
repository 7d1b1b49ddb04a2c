package com.cisco.ngfw.onbox.backend.adapters;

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
 * A utility class to read values from a {@link SmartCLI}. Template structures within the SmartCLI
 * are used as basis for organizing access to the template. Given SmartCLI, the instance creates
 * in-memory tree containing access functions across template structures. The class exposes
 * variable level has getters which can read values under the provided template structure. The
 * getting of any variable value can be performed by retrieving template specific variableSet and
 * then accessing the values from the same.
 */
public class SmartCLIReader {

    /**
     * This class logs through java.util.logging, unlike the adapter, so its FINE tree-traversal
     * messages follow that logger's configuration.
     */
    private static final Logger LOGGER = Logger.getLogger(SmartCLIReader.class.getCanonicalName());

    /**
     * Element holding the variableSet and links to other lower level connected templates. This is
     * leaf node.
     */
    private class Element {
        /**
         * The variable set of one instance of a template structure. nodes holds the child
         * structures nested under this instance.
         */
        SmartCLIVariableSet variableSet;
        /**
         * These children are published to nodeMap and iteratorMap only while this element is the
         * current one for its qualifier.
         */
        List<Node> nodes;

        private Element(SmartCLIVariableSet variableSet) {
            nodes = new ArrayList<>();
            this.variableSet = variableSet;
        }
    }

    /**
     * A node denoting identity {@see NodeIdentity} for a particular template.
     * 
     * At the lowest level used to represent root of the tree, at upper level representing qualified
     * structure {@see Line#getSelfQualifier}
     */
    private class Node {
        /**
         * NodeIdentity for template
         */
        String qualifier;

        /**
         * All elements constructed out of all variable set belonging to this structure
         */
        List<Element> elements;

        /**
         * The qualifier is the template's self qualifier. All lookups by qualifier in the reader
         * use this string.
         */
        private Node(String qualifier) {
            elements = new ArrayList<>();
            this.qualifier = qualifier;
        }

        /**
         * Add an element for node based on the variableSet
         * 
         * @param elementMap element map to keep track node's connection to higher level elements
         * @param variableSet target variableSet for the element
         */
        private void addElement(Map<String, Element> elementMap, SmartCLIVariableSet variableSet) {
            Element element = new Element(variableSet);
            // The key is the qualified path, "/" and the self id. For a path "a" with self id 1
            // the key is "a/1", and a child's qualified path must be "a/1/<segment>" to be linked
            // to it.
            elementMap.put(String.format("%s/%d", variableSet.getQualifiedPath(),
                    variableSet.getSelfId()), element);
            elements.add(element);
        }
    }

    /**
     * Source SmartCLI object
     */
    private SmartCLI entity;

    /**
     * Root/base of the tree of connection between different SmartCLITemplates
     */
    private Map<String, Node> nodeMap;
    /**
     * Holds one cursor per qualifier that is currently reachable; a qualifier missing here reads
     * as empty.
     */
    private Map<String, ListIterator<Element>> iteratorMap;
    /**
     * Holds the variable set most recently read per qualifier. peek methods and addViolation
     * depend on it.
     */
    private Map<String, SmartCLIVariableSet> variableSetMap;

    private ConfigurationEntityRepository repository;

    private List<MessageData> violations;

    /**
     * Constructs the reader for the given SmartCLI
     * 
     * @param entity target SmartCLI for read operation
     */
    public SmartCLIReader(SmartCLI entity) {
        this.entity = entity;
        // Only level-0 structures are reachable at first. Nested ones become visible when their
        // parent element is read.
        this.nodeMap = buildTree(entity);
        this.iteratorMap = new HashMap<>();
        nodeMap.forEach((qualifier, node) -> iteratorMap.put(qualifier, node.elements
                .listIterator()));
        this.variableSetMap = new HashMap<>();
        this.violations = new ArrayList<>();
    }

    /**
     * Builds the in-memory tree for the template structure
     * 
     * @param entity target SmartCLI object for which tree needs to be build
     * 
     * @return root node holding tree structure
     */
    private Map<String, Node> buildTree(SmartCLI entity) {
        Map<String, Node> rootNode = new HashMap<>();
        Map<String, Element> elementMap = new HashMap<>();

        for (Line line : entity.getLines()) {
            List<SmartCLIVariableSet> variableSets = TemplateUtil.variableSets(line);
            // Level-0 lines with the same self qualifier are merged into one node, and their
            // variable sets are appended in line order.
            if (line.getLevel() == 0) {
                Node node =
                        rootNode.computeIfAbsent(line.getSelfQualifier(),
                                (qualifier) -> new Node(qualifier));
                for (SmartCLIVariableSet variableSet : variableSets) {
                    node.addElement(elementMap, variableSet);
                }
            } else {
                // This local map shadows the field. Per line, it gives each distinct qualified
                // path one node, so sibling variable sets under the same parent share a node.
                Map<String, Node> nodeMap = new HashMap<>();
                for (SmartCLIVariableSet variableSet : variableSets) {
                    // key of the parent element: the qualified path without its last segment
                    String key =
                            variableSet.getQualifiedPath().substring(0,
                                    variableSet.getQualifiedPath().lastIndexOf('/'));
                    Node node =
                            nodeMap.computeIfAbsent(variableSet.getQualifiedPath(), path -> {
                                Node n = new Node(line.getSelfQualifier());
                                // The parent element must already be in elementMap. Lines must
                                // therefore come parent before child, or this throws
                                // NullPointerException.
                                elementMap.get(key).nodes.add(n);
                                return n;
                            });
                    node.addElement(elementMap, variableSet);
                }
            }

        }
        return rootNode;
    }

    /**
     * Retrieves the underlying SmartCLI object
     * 
     * @return SmartCLIInstance
     */
    public SmartCLI getEntity() {
        return entity;
    }

    /**
     * Removes the previous branch underlying the given iterator from lookup maps
     * 
     * @param qualifier target node identity denoting template with base template
     * @param iterator iterator pointing to current element
     */
    private void removePrevious(String qualifier, ListIterator<Element> iterator) {
        // The element just before the cursor is the one last returned, which is the current
        // element for this qualifier.
        if (iterator.hasPrevious()) {
            Element element = iterator.previous();
            element.nodes.forEach(n -> {
                LOGGER.log(Level.FINE, "removing " + n.qualifier + " from node map");
                // Children are keyed by qualifier only, so leaving a parent element hides those
                // structures for every parent, not just this one.
                iteratorMap.remove(n.qualifier);
                nodeMap.remove(n.qualifier);
                variableSetMap.remove(n.qualifier);
            });
            // Without a current variable set, later peeks read the next element and addViolation
            // throws for this qualifier.
            variableSetMap.remove(qualifier);

            // reset iterator to point to next
            iterator.next();
        }
    }

    /**
     * Retrieves the next variable set
     * 
     * @param qualifier target node identity denoting template with base template
     * 
     * @return next variableSet
     */
    private SmartCLIVariableSet getVariableSet(String qualifier) {
        // Returns null for a qualifier that is not currently reachable, such as a child whose
        // parent has not been read.
        ListIterator<Element> iterator = iteratorMap.get(qualifier);
        if (iterator != null) {

            // remove any previous data
            removePrevious(qualifier, iterator);

            if (iterator.hasNext()) {
                // update variable set corresponding to element
                Element element = iterator.next();

                // add nodes for downward traversal
                element.nodes.forEach(n -> {
                    LOGGER.log(Level.FINE, "adding " + n.qualifier + " to node map");
                    // Child cursors always start from the beginning when their parent becomes
                    // current, even if that child qualifier was partly read under an earlier
                    // parent.
                    iteratorMap.put(n.qualifier, n.elements.listIterator());
                    nodeMap.put(n.qualifier, n);
                    variableSetMap.remove(n.qualifier);
                });

                // update current variable set
                variableSetMap.put(qualifier, element.variableSet);
                return element.variableSet;
            }
        }
        // When the structure is exhausted, the previous element has already been cleared, so no
        // current variable set is left for this qualifier.
        return null;
    }

    /**
     * Gives the current reference of variableSet without updating the pointer, unless no
     * variableSet has been read yet, in which case the next one is read
     * 
     * @param qualifier target node identity denoting template with base template
     * 
     * @return peek current variableSet
     */
    private SmartCLIVariableSet peekVariableSet(String qualifier) {
        SmartCLIVariableSet variableSet = variableSetMap.get(qualifier);

        if (variableSet == null) {
            // With no current set, a peek advances the cursor once. The first peek therefore
            // consumes the first element, and a later get returns the second.
            return getVariableSet(qualifier);
        }
        return variableSet;
    }

    /**
     * Resets the iterator so that again it gives the complete list
     * 
     * @param qualifier target node identity denoting template with base template
     */
    public void resetIterator(String qualifier) {
        if (nodeMap.get(qualifier) != null) {
            // Only the cursor is replaced. The current variable set and the published children of
            // the old position stay until the next read replaces them.
            iteratorMap.put(qualifier, nodeMap.get(qualifier).elements.listIterator());
        }
    }


    /**
     * Get the value from underlying variableSet for given key
     * 
     * @param variableName target key of the variable specified in the {@link Variable#varName()}
     * @param variableSet variableSet where the lookup is performed
     * 
     * @return value of the Variable for given key within the given variableSet
     */
    private String getVariableValue(String variableName, SmartCLIVariableSet variableSet) {
        // A null variable set passes straight through to TemplateUtil; there is no separate check
        // here.
        String value = TemplateUtil.value(variableName, variableSet);

        // A variable holding an entity rather than a plain value is only logged; the caller still
        // gets null.
        if (value == null) {
            ConfigEntity entity = TemplateUtil.entityValue(ConfigEntity.class, variableName, variableSet, null);
            if (entity != null) {
                LOGGER.warning("Attempted to read value property when entity value is present");
            }
        }
        // Blank and whitespace-only values read as absent, so the default-value overloads apply to
        // them too.
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Retrieves the value of Variable a current template structure.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as specified in {@link Variable#varName()}
     */
    public String peekValue(String qualifier, String variableName) {
        return getVariableValue(variableName, peekVariableSet(qualifier));
    }

    /**
     * Retrieves the value of Variable a current template structure. Returns default value if value
     * is not provided
     * 
     * .
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @return current value of Variable as specified in {@link Variable#varName()} or default
     *         variable is no actual value is present.
     */
    public String peekValue(String qualifier, String variableName, String defValue) {
        String value = peekValue(qualifier, variableName);
        return value == null ? defValue : value;
    }

    /**
     * Retrieves the value of Variable as enum at current template structure.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * 
     * @param <E> variable must be of enum type as specified in {@link Variable#varType()}
     * @param enumClass enum class implementing {@link com.cisco.ngfw.onbox.models.cli.smartcli.EnumType}
     *        corresponding to the variable at given Template's {@link SmartCLI} and array.
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @see EnumType
     * 
     * @return current value of variable with provided key as enum
     */
    public <E extends Enum<E> & EnumType> E peekEnumValue(Class<E> enumClass, String qualifier,
            String variableName) {
        return EnumType.toEnum(enumClass, peekValue(qualifier, variableName));
    }

    /**
     * Retrieves the value of variable as enum at current template structure, returns default value
     * if variable/value is not provided.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param <E> variable must be of enum type as specified in {@link Variable#varType()}
     * @param enumClass enum class implementing {@link EnumType} corresponding to the
     *        variable at given Template's {@link SmartCLI} and array.
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @see EnumType
     * 
     * @return current value of variable with provided key as enum or default variable is no actual
     *         value is present.
     */
    public <E extends Enum<E> & EnumType> E peekEnumValue(Class<E> enumClass, String qualifier,
            String variableName, E defValue) {
        // A value that does not convert to an enum constant gives the default, as does a missing
        // value.
        E actualValue = EnumType.toEnum(enumClass, peekValue(qualifier, variableName));
        return actualValue == null ? defValue : actualValue;
    }

    /**
     * Retrieves the value of Variable a current template structure.
     * 
     * .
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as specified in {@link Variable#varName()}
     */
    public String getValue(String qualifier, String variableName) {
        return getVariableValue(variableName, getVariableSet(qualifier));
    }

    /**
     * Retrieves the value of Variable as enum at current template structure.
     * 
     * .
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * @param <E> variable must be of enum type as specified in {@link Variable#varType()}
     * @param enumClass enum class implementing {@link EnumType} corresponding to the
     *        variable at given Template's {@link SmartCLI} and array.
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @see EnumType
     * 
     * @return current value of variable with provided key as enum
     */
    public <E extends Enum<E> & EnumType> E getEnumValue(Class<E> enumClass, String qualifier,
            String variableName) {
        return EnumType.toEnum(enumClass, getValue(qualifier, variableName));
    }

    /**
     * Retrieves the value of variable as enum at current template structure, returns default value
     * if variable/value is not provided.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * @param <E> variable must be of enum type as specified in {@link Variable#varType()}
     * @param enumClass enum class implementing {@link EnumType} corresponding to the
     *        variable at given Template's {@link SmartCLI} and array.
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @see EnumType
     * 
     * @return current value of variable with provided key as enum or default variable is no actual
     *         value is present.
     */
    public <E extends Enum<E> & EnumType> E getEnumValue(Class<E> enumClass, String qualifier,
            String variableName, E defValue) {
        // The cursor advances exactly once, even when the default is returned.
        E actualValue = getEnumValue(enumClass, qualifier, variableName);
        return actualValue == null ? defValue : actualValue;
    }

    /**
     * Retrieves the value of Variable as {@link Short} at current template structure.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of variable with provided key as Short
     */
    public Short getShortValue(String qualifier, String variableName) {
        String value = getValue(qualifier, variableName);
        // Non-numeric or out-of-range text such as "40000" throws NumberFormatException. In
        // toModel this is reported as AdapterLoadingFailed.
        return value == null ? null : Short.valueOf(value);
    }

    /**
     * Retrieves the value of Variable as {@link Short} at current template structure, returns
     * default value if variable/value is not provided
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @return current value of variable with provided key as Short or default if no actual value is
     *         present.
     */
    public Short getShortValue(String qualifier, String variableName, Short defValue) {
        Short value = getShortValue(qualifier, variableName);
        return value == null ? defValue : value;
    }

    /**
     * Retrieves the value of Variable as {@link Integer} at current template structure.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of variable with provided key as Integer
     */
    public Integer getIntegerValue(String qualifier, String variableName) {
        String value = getValue(qualifier, variableName);
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Retrieves the value of Variable as {@link Integer} at current template structure. returns
     * default value if variable/value is not provided.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @return current value of Variable as Integer or return default value is no actual value is
     *         found for provided name
     */
    public Integer getIntegerValue(String qualifier, String variableName, Integer defValue) {
        String value = getValue(qualifier, variableName);
        // The default applies only to a missing or blank value. Malformed text still throws, and
        // the cursor has already advanced.
        return value == null ? defValue : Integer.valueOf(value);
    }

    /**
     * Retrieves the value of Variable as {@link Long} at current template structure.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as Long
     */
    public Long getLongValue(String qualifier, String variableName) {
        String value = getValue(qualifier, variableName);
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * Retrieves the value of Variable as {@link Long} at current template structure. returns
     * default value if variable/value is not provided.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @return current value of Variable as Long or default value is actual value is not present
     */
    public Long getLongValue(String qualifier, String variableName, Long defValue) {
        String value = getValue(qualifier, variableName);
        return value == null ? defValue : Long.valueOf(value);
    }

    /**
     * Retrieves the value of Variable as {@link Byte} at current template structure.
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * 
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as Byte
     */
    public Byte getByteValue(String qualifier, String variableName) {
        String value = getValue(qualifier, variableName);
        return value == null ? null : Byte.valueOf(value);
    }

    /**
     * Retrieves the value of current variableSet for the provided key as {@link Short}.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as {@link Short}
     */
    public Short peekShortValue(String qualifier, String variableName) {
        String value = peekValue(qualifier, variableName);
        return value == null ? null : Short.valueOf(value);
    }

    /**
     * Retrieves the value of current variableSet for the provided key as {@link Integer}.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as {@link Integer}
     */
    public Integer peekIntegerValue(String qualifier, String variableName) {
        String value = peekValue(qualifier, variableName);
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Retrieves the value of current variableSet for the provided key as {@link Integer}. Returns
     * default value if actual value is not provided.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @param defValue default value when actual value is not provided
     * 
     * @return current value of Variable as {@link Integer}
     */
    public Integer peekIntegerValue(String qualifier, String variableName, Integer defValue) {
        String value = peekValue(qualifier, variableName);
        return value == null ? defValue : Integer.valueOf(value);
    }

    /**
     * Retrieves the value of current variableSet for the provided key as {@link Long}.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as {@link Long}
     */
    public Long peekLongValue(String qualifier, String variableName) {
        String value = peekValue(qualifier, variableName);
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * Retrieves the value of current variableSet for the provided key as {@link Byte}.
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return current value of Variable as {@link Byte}
     */
    public Byte peekByteValue(String qualifier, String variableName) {
        String value = peekValue(qualifier, variableName);
        return value == null ? null : Byte.valueOf(value);
    }

    /**
     * Check whether there are more fields to be iterated for given template structure.
     * 
     * @param qualifier target node identity denoting template with base template
     * @return <tt>true</tt> if there are more fields present, <tt>false</tt>, otherwise.
     */
    public boolean hasNext(String qualifier) {
        ListIterator<Element> iterator = iteratorMap.get(qualifier);
        if (iterator != null) {
            // This check has a side effect. On exhaustion it clears the current variable set and
            // hides the children of the last element.
            if (!iterator.hasNext()) {

                // remove any dangling references
                removePrevious(qualifier, iterator);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Read the next variable set for given template structure
     * 
     * @param qualifier target node identity denoting template with base template
     * @return <tt>true</tt> if the pointer is incrementing to next variable set,
     *         <tt>false</tt>, otherwise.
     */
    public boolean read(String qualifier) {
        // false means the structure was exhausted or is not reachable; after false, there is no
        // current variable set.
        return getVariableSet(qualifier) != null;
    }

    /**
     * Retrieves the list of values for given template structure
     * 
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return list of values corresponding to the given template structure
     */
    public List<String> getAllValues(String qualifier, String variableName) {
        List<String> values = new ArrayList<>();
        // This ignores the cursor and reads every element of the node. Unlike getValue, blank
        // strings are kept, and only nulls are dropped.
        for (Element element : nodeMap.getOrDefault(qualifier, new Node(qualifier)).elements) {
            final String value = TemplateUtil.value(variableName, element.variableSet);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Retrieves actual entity for given variable from current variableSet for a given class type
     * 
     * <p>
     * <b>Note:</b> This method retains the current variableSet
     * </p>
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return the corresponding entity value or null if entity is not found in underlying data
     *         storage
     */
    public <T extends ConfigEntity> T peekEntityValue(Class<T> entityClass, String qualifier,
            String variableName) {
        return TemplateUtil.entityValue(entityClass, variableName, peekVariableSet(qualifier), null);
    }

    /**
     * Retrieves actual entity for given variable from current variableSet for a given class type
     * 
     * <p>
     * <b>Note:</b> This method advance the pointer of variableSet to next entry.
     * </p>
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return the corresponding entity value or null if entity is not found in underlying data
     *         storage
     */
    public <T extends ConfigEntity> T getEntityValue(Class<T> entityClass, String qualifier,
            String variableName) {
        return TemplateUtil.entityValue(entityClass, variableName, getVariableSet(qualifier), null);
    }

    /**
     * Retrieves all entity for given variable for a particular template structure
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * 
     * @return the list of corresponding entity value
     */
    public <T extends ConfigEntity> List<T> getAllEntityValues(Class<T> entityClass, String qualifier,
            String variableName) {
        List<T> entityValues = new ArrayList<>();
        // Covers only nodes reachable now. For a nested qualifier that means the instances under
        // the current parent element.
        for (Element element : nodeMap.getOrDefault(qualifier, new Node(qualifier)).elements) {
            final T entityValue =
                    TemplateUtil.entityValue(entityClass, variableName, element.variableSet, null);
            if (entityValue != null) {
                entityValues.add(entityValue);
            }
        }
        return entityValues;
    }

    /**
     * Check whether any of the given template structure is enabled or not
     * 
     * @param qualifiers variableNames corresponding to templates to be searched
     * 
     * @return <tt>true</tt> if any of the given structure is non-empty, <tt>false</tt> otherwise.
     */
    public boolean anyEnabled(String... qualifiers) {
        for (String qualifier : qualifiers) {
            Iterator<Element> iterator = iteratorMap.get(qualifier);
            // Unlike hasNext, this only looks at remaining elements, with no side effect. A
            // structure that has been fully read counts as not enabled.
            if (iterator != null && iterator.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the number of instances available for a given template structure.
     * 
     * @param qualifier target node identity denoting template with base template
     * 
     * @return the size of variableSet belonging to a given template structure
     */
    public int getSize(String qualifier) {
        Node node = nodeMap.get(qualifier);
        if (node != null) {
            // This is the total number of instances, whatever the cursor position.
            return node.elements.size();
        }
        return 0;
    }

    /**
     * Set a specific repository for the reader
     * 
     * @param repository repository for accessing persisted data
     */
    public void setRepository(ConfigurationEntityRepository repository) {
        this.repository = repository;
    }

    /**
     * Fetches the corresponding {@link ConfigEntity} supported by underlying data storage for the
     * provided name.
     * 
     * @param entityClass target entity class for fetching data from storage
     * @param name name of the entity
     * @return the entity from the underlying data store for the given entity name
     */
    public <T extends ConfigEntity> T getEntityByName(Class<T> entityClass, String name) {
        // Blank names return null without a repository call. Any other name requires setRepository
        // to have been called first.
        if (StringUtils.isNotBlank(name)) {
            return repository.getObjectByName(entityClass, name, new RepositoryParam());
        }
        return null;
    }

    /**
     * Fetches the list of entity values supported by underlying data storage for the provided
     * space separated list of names.
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param names space separated names of the entity
     * @return the list of entity from the underlying data store for the given entity names
     */
    private <T extends ConfigEntity> List<T> fetchEntitiesByNames(Class<T> entityClass, String names) {
        if (StringUtils.isNotBlank(names)) {
            // The split uses single spaces. Repeated spaces produce empty tokens, which map to
            // null entries in the list. Unmatched names add whatever the repository returns.
            return Arrays.stream(names.split(" "))
                    .map(n -> getEntityByName(entityClass, n))
                    .collect(Collectors.toList());
        }
        return new ArrayList<T>();
    }

    /**
     * Fetches the list of entity values supported by underlying data storage for the space
     * separated list of names held by the given variable.
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @return the list of entity from the underlying data store for the given entity names
     */
   
    public <T extends ConfigEntity> List<T> getEntitiesByNames(Class<T> entityClass, String qualifier,
            String variableName) {
        // The cursor advances before the names are resolved.
        return fetchEntitiesByNames(entityClass, getValue(qualifier, variableName));
    }

    /**
     * Fetches the list of entity values supported by underlying data storage for the space
     * separated list of names held by the given variable. This method retains the current
     * variableSet
     * 
     * @param <T> the target entity class type
     * @param entityClass entity class for which entity needs to be fetched
     * @param qualifier target node identity denoting template with base template
     * @param variableName name of the variable as specified in {@link Variable#varName()}
     * @return the list of entity from the underlying data store for the given entity names
     */
    public <T extends ConfigEntity> List<T> peekEntitiesByNames(Class<T> entityClass,
            String qualifier, String variableName) {
        return fetchEntitiesByNames(entityClass, peekValue(qualifier, variableName));
    }

    /**
     * Records a violation against the current variableSet of the given template structure.
     * 
     * @param qualifier target node identity denoting template with base template
     * @param messageTemplate template of the violation message
     * @param expressionVariables variables used in the message template
     * @throws IllegalArgumentException if no variableSet has been read for the qualifier
     */
    public void addViolation(String qualifier, String messageTemplate, String... expressionVariables) {
        SmartCLIVariableSet variableSet = variableSetMap.get(qualifier);
        if (null == variableSet) {
            // A violation needs a current variable set, meaning a get, read or peek must come
            // first. This also throws after hasNext or read has reported exhaustion.
            throw new IllegalArgumentException("No variable set found for the qualifier " + qualifier);
        }
        // Only collected here; SmartCLIAdapter.toModel checks them after encode returns.
        violations.add(LineValidator.message(variableSet, messageTemplate, expressionVariables));
    }

    /**
     * Checks whether any violation is raised during encoding phase and stopped the overall
     * operation
     * 
     * @return <tt>true</tt> if any validation after reading values from smart cli is failed,
     *         <tt>false</tt> otherwise.
     */
    public boolean hasViolations() {
        return !violations.isEmpty();
    }

    /**
     * Retrieves all the violations captured during encoding phase and stopped the overall opreation
     * 
     * @return list of violations
     */
    public List<MessageData> getViolations() {
        // The live list is returned, so changes made by the caller affect hasViolations.
        return violations;
    }
}
