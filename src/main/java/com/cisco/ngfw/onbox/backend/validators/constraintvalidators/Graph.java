package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class exposes a functional way of using the capability offered by the
 * validation context. The idea is to traverse from one entity to another by
 * resolving entities by uuid.
 * It is also friendly for assigning the appropriate type at every level to make
 * life simple.
 * 
 * @param <T>
 *            the type of the value held by the graph.
 */
public final class Graph<T> {
  /**
   * Only the graph's resolved value is stored, never the argument as passed, so every reader sees
   * the persisted entity rather than the caller's copy.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Graph.class);
  private Optional<T> value;
  private ValidationContext context;
  /**
   * One param is shared by a root graph and every graph derived from it, so all resolutions in a
   * traversal use the same user name and reference depth.
   */
  private ContextParam param;

  /**
   * Initializes the graph with a given object as the value, and a given context
   * that will be used to resolve entities (by uuid) in the graph.
   * 
   * @param      value             the first value in the graph
   * @param      context           the context to resolve the entities by uuid.
   * @param      <T>               the type of the object whose direct properties
   *                               are to be accessed, and the respective values
   *                               are of the same type.
   * @return                       a fresh new graph instance to access
   *                               read-friendly, candidate domain graph of the
   *                               value.
   * @throws NullPointerException  if any of the parameters is {@code null}.
   */
  public static <T> Graph<T> of(T value, ValidationContext context) {
    return new Graph<T>(value, context);
  }

  /**
   * Initializes the graph with a given object as the value, and a given context
   * with an appropriate param.
   * 
   * @param      value             the first value in the graph
   * @param      context           the context to resolve the entities by uuid.
   * @throws NullPointerException  if any of the parameters is {@code null}.
   */
  private Graph(T value, ValidationContext context) {
    // First of, validate the params
    Objects.requireNonNull(value);
    // Only the root graph rejects null; derived graphs are built through the other constructor and
    // may hold an absent value.
    Objects.requireNonNull(context);

    this.context = context;
    // The user name comes from the context's param when one is set, else "system-user". One
    // reference level is requested and the current object is excluded.
    this.param = new ContextParam()
      .userName(Optional
        .ofNullable(context.getParam())
        .map(RepositoryParam::getUserName)
        .orElse("system-user"))
      .numRefLevels(1)
      .includeCurrent(false);

    // Resolve the values
    this.value = resolvedValue(value);
  }

  /**
   * Creates a new graph out of the provided graph, with the specified value.
   * This is useful in creating internal graphs where the value at each node in
   * the graph may have been obtained from a collection or array.
   * 
   * @param      value             the value of this graph, which is resolved
   *                               before setting it.
   * @param      graph             the graph from which the context (including
   *                               the user name) is to be inherited
   */
  private Graph(T value, Graph<?> graph) {
    // The context and param are reused by reference, not copied, so a change to either is seen by
    // every graph that shares them.
    this.context = graph.context;
    this.param = graph.param;
    // Resolve the values
    this.value = resolvedValue(value);
  }

  /**
   * Resolves the value of an entity object by uuid. The returned optional is
   * never {@code null} though may be empty if the uuid could not be
   * resolved, in which case an error is logged.
   * 
   * @param      uValue            the value to resolve, any type, resolved
   *                               only if it is an instance of
   *                               {@link ConfigEntity}.
   * @param      <U>               the type of object to create a graph from
   * @return                       the presence (of the resolved object) or
   *                               absence (of {@code null} or when resolution
   *                               failed) of the optional.
   */
  private <U> Optional<U> resolvedValue(U uValue) {
    // Values that are not config entities, including null, strings and collections, pass through
    // unchanged.
    U resolvedValue = uValue;

    // If this is an entity, resolve it by uuid
    if (uValue instanceof ConfigEntity) {
      // Lookup is keyed on the runtime class of the value, so a subclass instance is resolved as
      // that subclass.
      resolvedValue = (U) context.getObjectByUuid(((ConfigEntity) uValue).getClass(),((ConfigEntity) uValue).getUuid(),param); 
      // A uuid that fails to resolve yields an absent value rather than an exception. The
      // exception object is built only so that a stack trace is logged, and it is never thrown.
      if(resolvedValue==null){
        LOGGER.error("Failed to resolve config entity object by UUID, returning null. Potentially caused by tests using config entity references that are not stored in DB. Ignore if expected",new ValidationException("VAL.invalidUuid", new String[0]));
      }
    }
    return Optional.ofNullable(resolvedValue);
  }

  /**
   * Returns a new graph instance from the specified mapper applied to the value.
   * The following properties are the same as the original graph:
   * <ul>
   * <li>Validation context (that is going to be used to resolve entities by
   * uuid).</li>
   * <li>Param (the validation param that is going to be used when resolving
   * entities by uuid)</li>
   * </ul>
   * If this graph holds no value, then returns a new graph instance of type U
   * with an absent value.
   * 
   * @param      mapper            the mapper function from extracting a type U
   *                               object instance from the original value that is
   *                               instance of type T. The implied scope is that
   *                               of a bean.
   * @param      <U>               the type of elements in the new graph
   * @return                       a new graph with the value resolved via the
   *                               mapper
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public <U> Graph<U> get(Function<? super T, ? extends U> mapper) {
    Objects.requireNonNull(mapper);

    // An absent value propagates, so a chain such as get(a).get(b).stringValue(c) returns null
    // instead of throwing when any step is missing.
    if (this.value.isPresent()) {
      T tValue = value.get();
      U uValue = mapper.apply(tValue);
      // The mapped value is resolved here and then again in the constructor. For an entity this
      // means two uuid lookups, and the second is keyed on the uuid of the already resolved
      // object.
      return new Graph<U>(resolvedValue(uValue).orElse(null), this);
    } else {
      return new Graph<U>(null, this);
    }
  }

  /**
   * Extracts a String value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a String
   *                               object instance from the original value that is
   *                               instance of type T. The implied scope is that
   *                               of a property.
   * @return                       the String value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public String stringValue(Function<? super T, ? extends String> mapper) {
    // Every typed accessor below goes through get, so a mapper result that happens to be a config
    // entity would still be resolved. Each returns null when this graph is absent or the mapper
    // yields null.
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a boolean value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a boolean
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the boolean value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Boolean booleanValue(Function<? super T, ? extends Boolean> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a integer value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting an
   *                               integer value from the original value that is
   *                               instance of type T. The implied scope is that
   *                               of a property.
   * @return                       the integer value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Integer intValue(Function<? super T, ? extends Integer> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a long value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting an long
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the long value from mapper applied to the bean
   *                               object instance or the {@code null} object
   *                               instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Long longValue(Function<? super T, ? extends Long> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a float value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a float
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the float value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Float floatValue(Function<? super T, ? extends Float> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a double value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a double
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the double value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Double doubleValue(Function<? super T, ? extends Double> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a character value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a
   *                               character value from the original value that is
   *                               instance of type T. The implied scope is that
   *                               of a property.
   * @return                       the character value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Character charValue(Function<? super T, ? extends Character> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a byte value from the specified mapper applied to the value.
   * 
   * @param      mapper            the converter function from extracting a byte
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the byte value from mapper applied to the
   *                               bean object instance or the {@code null}
   *                               object instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public Byte byteValue(Function<? super T, ? extends Byte> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Extracts a Enum value from the specified mapper applied to the value.
   * 
   * @param      <E>               the type of enum
   * @param      mapper            the converter function from extracting a enum
   *                               value from the original value that is instance
   *                               of type T. The implied scope is that of a
   *                               property.
   * @return                       the enum value from mapper applied to the bean
   *                               object instance or the {@code null} object
   *                               instance (when the original value is
   *                               {@code null}).
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public <E extends Enum<E>> E enumValue(Function<? super T, ? extends E> mapper) {
    return get(mapper).value.orElse(null);
  }

  /**
   * Returns a new list of graphs such that each returned graph has the same
   * configuration as this graph but with value of type U. The following
   * configuration properties are defined for all graphs in the list:
   * <ul>
   * <li>Validation context (that is going to be used to resolve entities by
   * uuid).</li>
   * <li>Param (the validation param that is going to be used when resolving
   * entities by uuid)</li>
   * </ul>
   * If the object held by this graph instance cannot be mapped to a collection
   * using the provided mapper or if the collection is empty, then returns an
   * empty collection.
   * 
   * @param      mapper            mapper methods capable of converting T to a
   *                               collection of U instances.
   * @param      <U>               The type of each item in the returned list of
   *                               graphs
   * @return                       the list of graphs each carrying one value of
   *                               type U.
   * @throws NullPointerException  if the mapper is {@code null}
   */
  public <U> List<Graph<U>> getCollection(Function<? super T, ? extends Collection<U>> mapper) {
    // The list is never null. An absent value or a null collection gives an empty list.
    List<Graph<U>> graphList = new ArrayList<Graph<U>>();
    Graph<Collection<U>> collectionGraph = get(mapper);

    if (collectionGraph.value.isPresent()) {
      Collection<U> collectionValues = collectionGraph.value.get();
      for (U uValue : collectionValues) {
        // Each element is resolved on its own. An element that fails to resolve stays in the list
        // as an absent graph, so the list size always equals the collection size.
        graphList.add(new Graph<U>(uValue, this));
      }
    }
    return graphList;
  }

  /**
   * Returns a new array of graphs such that each returned graph has the same
   * configuration as this graph but with value of type U. The following
   * configuration properties are defined for all graphs in the array:
   * <ul>
   * <li>Validation context (that is going to be used to resolve entities by
   * uuid).</li>
   * <li>Param (the validation param that is going to be used when resolving
   * entities by uuid)</li>
   * </ul>
   * If the object held by this graph instance cannot be mapped to an array using
   * the provided mapper or if the array is empty, then returns an empty array of
   * graphs.
   * 
   * @param      mapper            mapper methods capable of converting T to an
   *                               array of U instances.
   * @param      <U>               The type of each item in the returned array of
   *                               graphs
   * @return                       the array of graphs each carrying one value of
   *                               type U.
   * @throws NullPointerException  if the mapper is {@code null}
   */
  @SuppressWarnings("unchecked")
  public <U> Graph<U>[] getArray(Function<? super T, U[]> mapper) {
    List<Graph<U>> graphList = new ArrayList<Graph<U>>();
    Graph<U[]> arrayGraph = get(mapper);

    if (arrayGraph.value.isPresent()) {
      U[] uValues = arrayGraph.value.get();
      // As with collections, elements that fail to resolve still occupy a slot as absent graphs.
      Stream.of(uValues).forEach(uValue -> graphList.add(new Graph<U>(uValue, this)));
    }
    // A raw Graph array is needed because generic arrays cannot be created; this is why the
    // unchecked warning is suppressed.
    return graphList.toArray(new Graph[0]);
  }

  /**
   * Returns {@code true} if the graph object is an instance of the provided {@link Class} <tt>uType</tt>, {@code false} 
   * otherwise.
   * 
   * @param <U>
   *          the type of object to check for, and possibly extract
   * @param uType
   *          the instance type to check for
   * @return {@code true} if the bean value is an instance of <tt>uType</tt>, {@code false} otherwise.
   */
  public <U> boolean isInstance(Class<U> uType) {
    // The filter alone already returns false for an empty value; the isPresent check is redundant
    // but harmless.
    return value.isPresent() && value.filter(uType::isInstance).isPresent();
  }

  /**
   * Convenience method that casts the graph to a graph of a subtype. If the
   * value is an instance of <tt>uType</tt>, the returned graph holds the cast
   * value, else it holds a {@code null} value.
   * 
   * @param <U>
   *          the type to cast to
   * @param uType
   *          the instance type to cast to.
   * @return a graph instance of the same value cast to type U (if applicable),
   *         else a new graph instance wrapping a {@code null} value.
   */
  public <U extends T> Graph<U> cast(Class<U> uType) {
    if (isInstance(uType)) {
      // The cast value is passed through the constructor, so an entity value is resolved by uuid
      // again.
      return new Graph<U>(uType.cast(this.value.orElse(null)), this);
    }

    return new Graph<U>(null, this);
  }

  /**
   * Return {@code true} if there is a value present, otherwise {@code false}.
   * 
   * @return {@code true} if there is a value present, otherwise {@code false}
   */
  public boolean isPresent() {
    return value.isPresent();
  }

  /**
   * If a value is present, performs the given action with the value, otherwise
   * does nothing.
   * 
   * @param consumer
   *          block to be executed if a value is present
   * @throws NullPointerException
   *           if value is present and {@code consumer} is null
   */
  public void apply(Consumer<T> consumer) {
    // The consumer is invoked only on a present value, that is, one that resolved or was non-null
    // from the start.
    this.value.ifPresent(consumer);
  }
}
