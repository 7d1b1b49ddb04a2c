package com.cisco.ngfw.onbox.backend.repositories.filters.provider;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Provider class to retrieve the instances of given type based on class type and fieldname
 *
 */
public abstract class AbstractProvider<T> {

	private static final String EXCEPTION_FORMAT = "The helper object is not found in the warehouse for the input : %s by the field identifier : %s.";
	private static Logger logger = LoggerFactory.getLogger(AbstractProvider.class);

	/**
	 * The table is built during field initialisation, before any subclass constructor body or
	 * subclass field initialiser runs, so prepareTable must not rely on subclass instance state.
	 */
	protected final ImmutableTable<Class, String, T> table = prepareTable();

	/**
	 * Method Provides the type of object of class type by the fieldName.
	 *
	 * @param inputObject
	 * @param fieldName
	 * @return
	 */
	public T get(Object inputObject, String fieldName) {
		Class clazz = getClassFromTable(inputObject, fieldName);
		// Returns null when the class row exists but has no entry for fieldName.
		return table.get(clazz, fieldName);
	}

	/**
	 * Method for preparing the table with object type, fieldName and object data.
	 *
	 * @return
	 */
	protected abstract ImmutableTable<Class, String, T> prepareTable();

	/**
	 * Method will find the class type by the inputObject.
	 *
	 * @param inputObject
	 * @param fieldName
	 * @return
	 */
	private Class getClassFromTable(Object inputObject, String fieldName) {
		ImmutableSet<Class> classes = table.rowKeySet();

		// Row keys are tried in table iteration order and the first class the input is an instance
		// of wins, so a superclass row listed before a subclass row shadows it.
		Optional<Class> clazz = FluentIterable.from(classes)
				.firstMatch(new Predicate<Class>() {
					@Override
					public boolean apply(Class superClass) {
						return superClass.isInstance(inputObject);
					}
				});

		// A null input matches no row, since isInstance is false for null, and so also ends here.
		if(!clazz.isPresent()){
			String message = String.format(EXCEPTION_FORMAT, inputObject, fieldName);

			logger.error(message);
			throw new ApplicationException(message);
		}

		return clazz.get();
	}
}
