package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Generic wrapper class to enable traversing a value graph. References to {@link
 * com.cisco.ngfw.onbox.models.ConfigEntity}s are resolved by looking up their values from the
 * {@link ValidationContext}.
 *
 * @param <T> the type of the wrapped value
 * @see com.cisco.ngfw.onbox.backend.validators.ValidationContext
 */
public final class Graph<T> {
  /**
   * Empty when the wrapped value, a mapped value or a resolved entity is null; every accessor then
   * yields an empty graph or null.
   */
  private Optional<T> value;
  private ValidationContext context;
  private ContextParam param;

  public static <T> Graph<T> of(T value, ValidationContext context) {
    return new Graph<>(value, context);
  }

  /**
   * The root value and context must be non-null; only child graphs made through the private copy
   * constructor may hold null.
   */
  private Graph(T value, ValidationContext context) {
    Objects.requireNonNull(value);
    Objects.requireNonNull(context);
    this.context = context;
    // Lookups run as the context's user, or "system-user" when the context has no repository
    // param, and fetch one reference level without the current object.
    this.param =
        new ContextParam()
            .userName(
                Optional.ofNullable(context.getParam())
                    .map(RepositoryParam::getUserName)
                    .orElse("system-user"))
            .numRefLevels(1)
            .includeCurrent(false);
    this.value = resolvedValue(value);
  }

  /**
   * Child graphs share the parent's context and param, so every node in a traversal resolves
   * against the same context with the same lookup settings.
   */
  private Graph(T value, Graph<?> graph) {
    this.context = graph.context;
    this.param = graph.param;
    this.value = resolvedValue(value);
  }

  /**
   * A ConfigEntity is replaced by the copy the context holds for its UUID; other values are
   * wrapped unchanged. A lookup that returns null gives an empty graph.
   */
  @SuppressWarnings("unchecked")
  private <U> Optional<U> resolvedValue(U uValue) {
    U resolvedValue = uValue;
    if (uValue instanceof ConfigEntity) {
      resolvedValue =
          (U)
              context.getObjectByUuid(
                  uValue.getClass(), ((ConfigEntity) uValue).getUuid(), this.param);
    }
    return Optional.ofNullable(resolvedValue);
  }

  /**
   * Returns a new {@link Graph} instance with {@link ConfigEntity} mapping replaced with latest
   * value from {@link ValidationContext}. Retains validation context of the invoked instance.
   *
   * @param mapper the function to map current value graph to new value graph
   * @param <U> the type of new value graph node
   * @return the new {@link Graph} instance with latest value for the referenced {@link
   *     ConfigEntity}
   */
  @SuppressWarnings("unchecked")
  public <U> Graph<U> get(Function<? super T, ? extends U> mapper) {
    // A null mapper fails fast even when this graph is empty, and the mapper is never applied to a
    // missing value.
    Objects.requireNonNull(mapper);
    if (value.isPresent()) {
      T tValue = value.get();
      U uValue = mapper.apply(tValue);
      // An entity is resolved here, and the constructor resolves the result again by the same
      // UUID.
      if (uValue instanceof ConfigEntity) {
        U resolvedValue =
            (U)
                context.getObjectByUuid(
                    uValue.getClass(), ((ConfigEntity) uValue).getUuid(), this.param);
        return new Graph<>(resolvedValue, this);
      }
      return new Graph<>(uValue, this);
    }
    // An empty graph maps to another empty graph, so chained calls stay null-safe without checks.
    return new Graph<>(null, this);
  }

  /**
   * Each typed accessor returns null, not a default, when any step of the path is missing; callers
   * that unbox must handle that.
   */
  public String stringValue(Function<? super T, ? extends String> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Boolean booleanValue(Function<? super T, ? extends Boolean> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Integer intValue(Function<? super T, ? extends Integer> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Long longValue(Function<? super T, ? extends Long> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Float floatValue(Function<? super T, ? extends Float> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Double doubleValue(Function<? super T, ? extends Double> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Character charValue(Function<? super T, ? extends Character> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public Byte byteValue(Function<? super T, ? extends Byte> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  public <E extends Enum<E>> E enumValue(Function<? super T, ? extends E> mapper) {
    return this.get(mapper).value.orElse(null);
  }

  /**
   * Returns a new {@link List} of {@link Graph} instances with new value for each {@link ConfigEntity} type object in the collection of the current value graph node
   *
   * @param mapper the function to map collection from current value node
   * @param <U> the type of elements of the collection {@link Collection}
   * @return the new {@link List} of {@link Graph} instances with latest value for each of the {@link ConfigEntity}
   *     type objects in the collection of current value graph node
   */
  public <U> List<Graph<U>> getCollection(Function<? super T, ? extends Collection<U>> mapper) {
    List<Graph<U>> graphList = new ArrayList<>();
    Graph<Collection<U>> collectionGraph = this.get(mapper);
    if (collectionGraph.value.isPresent()) {
      Collection<U> collectionValues = collectionGraph.value.get();
      // Each element is resolved separately; an element whose lookup returns null gives an empty
      // graph in the list rather than being dropped.
      for (U uValue : collectionValues) {
        graphList.add(new Graph<>(uValue, this));
      }
    }
    return graphList;
  }

  /**
   * Returns an array of {@link Graph} instances with new value for each {@link ConfigEntity} type object in the array of the current value graph node
   *
   * @param mapper the function to map array from current value node
   * @param <U> the type of elements of the array
   * @return the new array of {@link Graph} instances with latest value for
   * each of the {@link ConfigEntity} type objects in the array of current value graph node
   */
  public <U> Graph<U>[] getArray(Function<? super T, U[]> mapper) {
    List<Graph<U>> graphList = new ArrayList<>();
    Graph<U[]> arrayGraph = this.get(mapper);
    if (arrayGraph.value.isPresent()) {
      U[] uValues = arrayGraph.value.get();
      Stream.of(uValues).forEach(uValue -> graphList.add(new Graph<>(uValue, this)));
    }
    // An array of the raw Graph type is created here, because a generic array of Graph<U> cannot
    // be created directly.
    return graphList.toArray(new Graph[0]);
  }

  /**
   * Determines if the underlying instance is an instance of the given class
   *
   * @return true if the underlying instance is an instance of the given class; otherwise false
   */
  public <U> boolean isInstance(Class<U> uType) {
    // False when the value is empty, so cast on an empty graph also yields an empty graph.
    return this.value.isPresent() && this.value.filter(uType::isInstance).isPresent();
  }

  /**
   * Returns a new {@link Graph} instance with underlying value cast to the given class. Retains the {@link
   * ValidationContext} of the current instance
   *
   * @return {@link Graph} instance with the cast value, or an empty one if the value is not of that type
   */
  @SuppressWarnings("unchecked")
  public <U extends T> Graph<U> cast(Class<U> uType) {
    if (this.isInstance(uType)) {
      return new Graph<>(uType.cast(this.value.orElse(null)), this);
    }
    return new Graph<>(null, this);
  }

  public boolean isPresent() {
    return this.value.isPresent();
  }

  public void apply(Consumer<T> consumer) {
    this.value.ifPresent(consumer);
  }
}
