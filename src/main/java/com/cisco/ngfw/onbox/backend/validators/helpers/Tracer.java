/*
 * Wraps a possibly absent value together with a dotted path string that records how the value was
 * reached, plus the validation context and validator handed on to derived tracers. Navigation
 * starts with of(). Each get(mapper) applies a getter, then finds by reference identity which
 * declared field of the wrapped object holds the result, so the path grows from "device" to
 * "device.name". Collections and arrays fan out into one tracer per element, traced like
 * "device.interfaces[0]". When a validator and context are set, ConfigEntity values reached this
 * way first go through the validator's reference resolution.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class Tracer<T> {
    private static final Logger logger = Logger.getLogger(Tracer.class.getCanonicalName());

    private static final String UNKNOWN = "null";
    private static final String DEFAULT_PACKAGE = "com.cisco.ngfw.onbox";
    /**
     * Wrapper types rewritten by setValue; setValue rebuilds each value through the type's String
     * constructor, fed with the field's toString() output.
     */
    private static final List<Class<?>> PRIMITIVES = Arrays.asList(Boolean.class, Byte.class, Short.class, Integer.class, Long.class,String.class);
    /**
     * Path text returned by toString(); an absent value contributes the segment "null", as in
     * "device.null".
     */
    private String trace;
    private Optional<T> value;
    private ValidationContext context;
    private ConfigEntityValidator validator;

    private Tracer(Optional<T> value, ValidationContext context, ConfigEntityValidator validator) {
        setValue(value);
        this.context = context;
        this.validator = validator;
        // A root trace is the lower-cased simple class name, e.g. "device" for a Device value, or
        // "null" when absent.
        this.trace = defaultValueTrace(value);
    }

    /**
     * Builds an absent child that has no context or validator, traced as the parent's trace plus
     * ".null".
     */
    private Tracer(String parentTrace) {
        this.value = Optional.empty();
        this.trace = String.format("%s.%s", parentTrace, defaultValueTrace(value));
    }

    /**
     * Shares the wrapped Optional, context and validator with the source, and does not rerun
     * setValue.
     */
    public Tracer(Tracer<T> clone) {
        this.value = clone.value;
        this.context = clone.context;
        this.validator = clone.validator;
        this.trace = clone.trace;
    }

    private boolean isTypeInDefaultPackage(Class<?> type) {
        Package aPackage = type.getPackage();
        // A nested class may report no package, so enclosing classes are tried until one has a
        // package or the type is no longer a member class.
        while (aPackage == null && type.isMemberClass()) {
            type = type.getEnclosingClass();
            aPackage = type.getPackage();
        }
        // Only types under this prefix get their fields rewritten, so JDK objects such as lists
        // keep their fields as they are.
        return  aPackage != null && aPackage.getName().startsWith(DEFAULT_PACKAGE);
    }

    /**
     * Stores the value and replaces its boxed and String field values with fresh instances,
     * so that get() can locate fields by identity.
     */
    private void setValue(Optional<T> value) {
        this.value = value;
        if(!value.isPresent()) {
            return;
        }
        T tValue =  value.get();
        Class<?> typeUnderInspection = tValue.getClass();
        // Walks up the class and its superclasses while they stay in the default package, and
        // stops at the first class outside it, such as Object.
        while(typeUnderInspection != null  && isTypeInDefaultPackage(typeUnderInspection)) {
            for(Field field : typeUnderInspection.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    if(Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.get(tValue) == null) {
                        logger.log(Level.FINE, "Ignoring field "+field.getName()+ " because it is either static, final, or its value is null");
                        continue;
                    }
                    String stringValue = field.get(tValue).toString();
                    for(Class<?> primitiveType: PRIMITIVES) {
                        // Only fields declared with one of the listed wrapper types match, not
                        // primitive or Object fields. An Integer field holding 5 gets a new
                        // Integer("5"), so two fields that both hold 5 no longer share one cached
                        // instance.
                        if(primitiveType.isAssignableFrom(field.getType())) {
                            // This mutates the wrapped object itself, not a copy.
                            field.set(tValue, primitiveType.getConstructor(String.class).newInstance(stringValue));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failure on one field is logged, and the remaining fields are still
                    // processed.
                    logger.log(Level.SEVERE, "Failed to reassign primitive value to the field "+field.getName()+
                            " on type "+typeUnderInspection.getCanonicalName()+". Reason: "+e.getMessage()+", Cause:"+e.getCause());
                }

            }
            typeUnderInspection = typeUnderInspection.getSuperclass();
        }
        logger.log(Level.FINE, "Ignoring resolution of primitive types for the "+typeUnderInspection+" and its parents");
    }


    private static <U> String defaultValueTrace(Optional<U> value) {
        return  value.map(u -> u.getClass().getSimpleName().toLowerCase()).orElse(UNKNOWN);
    }

    /**
     * Returns null for an absent tracer; value() and every typed static getter below delegate
     * here.
     */
    protected static <U> U getValue(Tracer<? extends U> uTracer) {
        return uTracer.value.orElse(null);
    }

    public static <T> Tracer<T> of(T value, ValidationContext context, ConfigEntityValidator validator) {
        return new Tracer<>(Optional.ofNullable(value), context, validator);
    }

    /**
     * Used for values reached through a parent, so an entity reference found while navigating is
     * swapped for whatever the validator returns. Without a validator or context, the value is
     * wrapped as it is.
     */
    private static <T> Tracer<T> ofResolved(T value, ValidationContext context, ConfigEntityValidator validator) {
        if(value instanceof ConfigEntity && validator != null && context != null) {
            // Replace an entity reference with the resolved entity
            value = (T) validator.resolveReferencedEntity(value.getClass(), (ConfigEntity) value, context);
        }
        return of(value, context, validator);
    }

    public static String getString(Tracer<? extends String> stringTracer) {
        return getValue(stringTracer);
    }

    /**
     * Each instance getter navigates with get(mapper) and wraps the resulting tracer in the
     * matching typed tracer.
     */
    public StringTracer getString(Function<? super T, ? extends String> mapper) {
        return new StringTracer(get(mapper));
    }

    public static Integer getInteger(Tracer<? extends Integer> integerTracer) {
        return getValue(integerTracer);
    }


    public IntegerTracer getInteger(Function<? super T, ? extends Integer> mapper) {
        return new IntegerTracer(get(mapper));
    }

    public static Long getLong(Tracer<? extends Long> longTracer) {
        return getValue(longTracer);
    }

    public LongTracer getLong(Function<? super T, ? extends Long> mapper) {
        return new LongTracer(get(mapper));
    }

    public static Short getShort(Tracer<? extends Short> shortTracer) {
        return getValue(shortTracer);
    }

    public ShortTracer getShort(Function<? super T, ? extends Short> mapper) {
        return new ShortTracer(get(mapper));
    }

    public static Boolean getBoolean(Tracer<? extends Boolean> booleanTracer) {
        return getValue(booleanTracer);
    }

    public BooleanTracer getBoolean(Function<? super T, ? extends Boolean> mapper) {
        return new BooleanTracer(get(mapper));
    }

    public static Byte getByte(Tracer<? extends Byte> byteTracer) {
        return getValue(byteTracer);
    }

    public ByteTracer getByte(Function<? super T, ? extends Byte> mapper) {
        return new ByteTracer(get(mapper));
    }

    public static Double getDouble(Tracer<? extends Double> doubleTracer) {
        return getValue(doubleTracer);
    }

    public DoubleTracer getDouble(Function<? super T, ? extends Double> mapper) {
        return new DoubleTracer(get(mapper));
    }

    public static Float getFloat(Tracer<? extends Float> floatTracer) {
        return getValue(floatTracer);
    }

    public FloatTracer getFloat(Function<? super T, ? extends Float> mapper) {
        return new FloatTracer(get(mapper));
    }

    public static Character getCharacter(Tracer<? extends Character> charTracer) {
        return getValue(charTracer);
    }

    public CharTracer getCharacter(Function<? super T, ? extends Character> mapper) {
        return new CharTracer(get(mapper));
    }

    public static <E extends Enum<E>> E getEnum(Tracer<? extends E> enumTracer) {
        return getValue(enumTracer);
    }

    public <E extends Enum<E>> EnumTracer<E> getEnum(Function<? super T, ? extends E> mapper) {
        return new EnumTracer<>(get(mapper));
    }



    /**
     * An absent input gives an empty list. Otherwise each element becomes a resolved tracer whose
     * trace is the collection's trace plus its iteration index, e.g. "device.interfaces[0]", then
     * "device.interfaces[1]". A null element becomes an absent tracer that still carries its
     * indexed trace.
     */
    public static <U> List<Tracer<U>> asList(Tracer<? extends Collection<U>> collectionTracer) {
        List<Tracer<U>> tracerList = new ArrayList<>();
        if(collectionTracer.isPresent()) {
            int index = 0;
            Collection<U> values = collectionTracer.value.get();
            for(U uValue: values) {
                Tracer<U> uTracer = Tracer.ofResolved(uValue, collectionTracer.context, collectionTracer.validator);
                uTracer.trace = String.format("%s[%d]", collectionTracer.trace, index++);
                tracerList.add(uTracer);
            }
        }
        return tracerList;
    }

    public <U> TracerList<U> getList(Function<? super T, ? extends Collection<U>> mapper) {
        return new TracerList<>(get(mapper));
    }

    /**
     * Returns an array of tracers, one per element of the array wrapped by the input tracer.
     */
    public static <U> Tracer<U>[] asArray(Tracer<U[]> arrayTracer) {
        if(arrayTracer.isPresent()) {
            // The array is viewed as a list so asList can index its elements. The list tracer
            // takes over the array's trace, so element traces read like "rule.ports[2]".
            List<U> uList = Arrays.asList(arrayTracer.value.get());
            Tracer<List<U>> listTracer = Tracer.ofResolved(uList, arrayTracer.context, arrayTracer.validator);
            listTracer.trace = arrayTracer.trace;
            List<Tracer<U>> tracerList = asList(listTracer);
            return tracerList.toArray(new Tracer[tracerList.size()]);
        }
        // An absent array yields an empty array, never null.
        return new Tracer[0];
    }

    public <U> TracerArray<U> getArray(Function<? super T, U[]> mapper) {
        return new TracerArray<>(get(mapper));
    }


    public boolean isPresent() {
        return this.value.isPresent();
    }

    public T value() {
        return getValue(this);
    }

    /**
     * Applies the mapper, then scans the declared fields of the wrapped object's class and its
     * superclasses for the one holding the very same reference as the result, and names the new
     * trace segment after that field. A null result, or an absent tracer, gives an absent child
     * traced as "parent.null".
     */
    public <U> Tracer<U> get(Function<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if(this.value.isPresent()) {
            T tValue = this.value.get();
            U uValue = mapper.apply(tValue);
            if(uValue == null) {
                return new Tracer<U>(trace);
            }
            List<String> fieldNames = new ArrayList<>();
            String tracePrefix = trace;
            Tracer<U> resultTracer = null;
            Class<?> typeUnderInspection = tValue.getClass();
            // The climb up the class hierarchy stops once a class level has a match. All fields of
            // that level are still checked, so duplicates within it are caught.
            while(resultTracer == null && typeUnderInspection !=null) {
                for(Field field: typeUnderInspection.getDeclaredFields()) {
                    field.setAccessible(true);
                    try {
                        // Primitive fields are only reported; their value is boxed on read and
                        // compared like any other.
                        if(field.getType().isPrimitive()) {
                            logger.log(Level.WARNING, ()-> "Expected object type but found primitive type "+field.getType()+
                                    " for field "+field.getName()+ " of "+tValue.getClass());
                        }
                        // Identity, not equals(), is compared. A getter that returns a new or
                        // computed object finds no field, and the exception below is thrown.
                        if(field.get(tValue) == uValue) {
                            resultTracer = Tracer.ofResolved(uValue, this.context, this.validator);
                            resultTracer.trace = String.format("%s.%s", tracePrefix, field.getName());
                            fieldNames.add(field.getName());
                        }
                    } catch(IllegalAccessException e) {
                            logger.log(Level.SEVERE, "failed to access the field value for field " + field.getName(), e);
                    }
                }
                typeUnderInspection = typeUnderInspection.getSuperclass();
            }
            if(fieldNames.isEmpty()) {
                throw new IllegalArgumentException("Result("+uValue.getClass().getSimpleName()+") is not a member of the wrapped object("+
                        tValue.getClass().getSimpleName()+")");
            } else if (fieldNames.size() == 1) {
                return resultTracer;
            } else {
                // Two fields holding one reference make the path ambiguous, so the call is
                // rejected instead of picking one field.
                logger.log(Level.SEVERE, "Mutiple fields referencing the same value. Use distinct objects to store such values");
                throw new IllegalArgumentException("Multiple fields "+fieldNames+" referencing the same value ("+uValue+") in "+trace);
            }

        }
        return new Tracer<U>(trace);
    }

    /**
     * Keeps this tracer when the value passes. Otherwise it returns an absent tracer traced as
     * "parent.null", which carries no context or validator.
     */
    public Tracer<T> filter(Predicate<? super T> predicate) {
        if(this.isPresent()) {
            Optional<T> result = this.value.filter(predicate);
            return result.isPresent() ? this: new Tracer<T>(trace);
        }
        return this;
    }
    public <U extends ConfigEntity> EntityTracer<U> getEntity(Function<? super T, ? extends U> mapper) {
        return new EntityTracer<>(get(mapper));
    }

    /**
     * Each indexed, resolved element tracer from getList is wrapped as an EntityTracer; an absent
     * collection gives an empty list.
     */
    public <U extends ConfigEntity> List<EntityTracer<U>> getAllEntities(Function<? super T, ? extends Collection<U>> mapper) {
        TracerList<U> tracerList = getList(mapper);
        List<EntityTracer<U>> entityTracers = new ArrayList<>();
        tracerList.forEach( entityTrace -> entityTracers.add(new EntityTracer<>(entityTrace)));
        return entityTracers;
    }

    /**
     * Downcasts the wrapped value, keeping this tracer's trace, context and validator.
     */

    public <U extends T> Tracer<U> cast(Class<U> uClass) {
        if(this.isPresent()) {
            Tracer<U> uTracer = new Tracer<>(this.trace);
            uTracer.trace = this.trace;
            uTracer.context = this.context;
            uTracer.validator = this.validator;
            // uClass.cast throws ClassCastException when the value is not a U. The value is
            // assigned directly, so setValue's field rewriting is not rerun.
            uTracer.value = Optional.ofNullable(uClass.cast(this.value.orElse(null)));
            return uTracer;
        }
        return new Tracer<>(trace);

    }

    /**
     * Mutates this tracer in place and returns it: "policy.rules[0]" becomes
     * "policy.rules[0].accessrule" for an AccessRule value. Absent tracers are left unchanged.
     */
    public Tracer<T> extendTrace() {
        if(this.isPresent()) {
            this.trace=String.format("%s.%s", this.trace, this.value.get().getClass().getSimpleName().toLowerCase());
        }
        return this;
    }
    public Tracer<T> extendTrace(String suffix) {
        if(this.isPresent() && StringUtils.isNotBlank(suffix)) {
            // Non-letters are stripped before lower-casing, so "Rule-1 A" appends ".rulea", and a
            // suffix with no letters appends a bare ".".
            suffix=suffix.replaceAll("[^a-zA-Z]","");
            this.trace=String.format("%s.%s", this.trace, suffix.toLowerCase());
        }
        return this;
    }

    /**
     * Unlike get, only the mapper's result is tested for null, with no field lookup, so computed
     * getters work here and nothing is thrown.
     */
    public <U> boolean has(Function<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if(this.value.isPresent()) {
            T tValue = this.value.get();
            return mapper.apply(tValue) != null;
        }
        return false;
    }

    public void ifPresent(Consumer<? super Tracer<T>> consumer) {
        Objects.requireNonNull(consumer);
        if(isPresent()) {
            // The consumer receives this tracer itself, with its trace, not the unwrapped value.
            consumer.accept(this);
        }
    }

    @Override
    public String toString() {
        return this.trace;
    }

    @Override
    public boolean equals(Object obj) {
        // Only wrapped values are compared and traces are ignored. An absent tracer never equals
        // any tracer.
        if(obj instanceof Tracer) {
            Tracer other = (Tracer) obj;
            return this.isPresent() && other.isPresent() && this.value.equals(other.value);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
