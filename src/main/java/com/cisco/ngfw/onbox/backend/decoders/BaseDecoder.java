/*
 * Shared base for SmartCLI decoders: subclasses supply the single-entity decode, and the list form
 * reuses it for each element. TypeDecoder lets a subclass dispatch on an entity's runtime subtype
 * through a fluent chain of when calls. isTrue treats a null Boolean as false.
 */
package com.cisco.ngfw.onbox.backend.decoders;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public abstract class BaseDecoder<T extends Entity> implements SmartCLIDecoder<T> {

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.SmartCLIDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override	
	public abstract void decode(T entity, SmartCLIWriter writer);

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.SmartCLIDecoder#decode(java.util.List, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override	
	public void decode(List<T> entitySet, SmartCLIWriter writer) {
		// A null list is skipped; elements are decoded in list order through the subclass's
		// single-entity decode.
		Optional
		    .ofNullable(entitySet)
		    .ifPresent( es -> es.forEach(
		    						e -> decode(e, writer)					
		)); 	
	}
	
	protected TypeDecoder typedDecode(T entity, SmartCLIWriter writer) {
		return new TypeDecoder(entity, writer);
	}
	
	@FunctionalInterface
	protected interface TriConsumer<T, U, V> {
	    void accept(T t, U u, V v); 
	}
	
	/**
	 * Each when branch tests the entity on its own and returns this. If the entity matches several
	 * listed classes, such as a class and its superclass, every matching branch runs in chain
	 * order. A null entity matches none of them.
	 */
	public class TypeDecoder {
		
		private T entity;
		private SmartCLIWriter writer;
		
		public TypeDecoder(T entity, SmartCLIWriter writer) {		
			this.entity = entity;
			this.writer = writer;
		}
		
		public <S extends T> TypeDecoder when(Class<S> subClass, BiConsumer<? super S, SmartCLIWriter> delegator) {
			if (entity != null && subClass.isInstance(entity)) {	
				delegator.accept(subClass.cast(entity), writer);				
			}		
			return this;				
		}
		
		/**
		 * Runs the delegator first, then the Runnable; the next overload reverses that order.
		 */
		public <S extends T> TypeDecoder when(Class<S> subClass, BiConsumer<? super S, SmartCLIWriter> delegator, Runnable consumer) {
			if (entity != null && subClass.isInstance(entity)) {
				delegator.accept(subClass.cast(entity), writer);
				consumer.run();
			}		
			return this;				
		}
		
		public <S extends T> TypeDecoder when(Class<S> subClass, Runnable consumer, BiConsumer<? super S, SmartCLIWriter> delegator) {
			if (entity != null && subClass.isInstance(entity)) {
				consumer.run();
				delegator.accept(subClass.cast(entity), writer);
			}		
			return this;				
		}
		
		/**
		 * The qualifier map is passed unchanged to the three-argument delegator, which runs after
		 * the Runnable.
		 */
		public <S extends T> TypeDecoder when(Class<S> subClass, Runnable consumer, TriConsumer<Map<String, String> , ? super S, SmartCLIWriter> delegator, Map<String, String> context) {
			if (entity != null && subClass.isInstance(entity)) {
				consumer.run();
				delegator.accept(context, subClass.cast(entity), writer);
			}		
			return this;				
		}
		
		/**
		 * The consumer and the delegator both receive the entity cast to S, and the consumer runs
		 * first.
		 */
		public <S extends T> TypeDecoder when(Class<S> subClass, Consumer<? super S> consumer, BiConsumer<? super S, SmartCLIWriter> delegator) {
			if (entity != null && subClass.isInstance(entity)) {	
				consumer.accept(subClass.cast(entity));
				delegator.accept(subClass.cast(entity), writer);
			}		
			return this;				
		}
		
		public TypeDecoder apply(Runnable runnable) {
			if (entity != null) {
				runnable.run();
			}
			
			return this;
		}
		
		/**
		 * The only step in the chain that fires for a null entity, since every when and apply
		 * require a non-null one.
		 */
		public TypeDecoder applyOnNull(Runnable runnable) {
			if (entity == null) {
				runnable.run();
			}
			
			return this;
		} 
	}
	
	/**
	 * A null Boolean counts as false, so callers can pass nullable flags without an unboxing
	 * exception.
	 */
	public boolean isTrue(Boolean condition) {
		return condition !=null ? condition : false;
	}
	
	public <U> void when(Boolean condition, Consumer<? super U> consumer, U u) {
		if(isTrue(condition)) {
			consumer.accept(u);
		}
	}
}
