/*
 * Supplies the naming rule that maps an entity class name to a handler class in a fixed handlers
 * package, for a Spring-managed factory of CompositeEntityHandler instances built on
 * AbstractEntityFactory.
 */
package com.cisco.ngfw.onbox.backend.services.factories;

import com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler;
import com.cisco.ngfw.onbox.backend.repositories.factories.AbstractEntityFactory;
import com.cisco.ngfw.onbox.models.CompositeEntity;

import org.springframework.stereotype.Component;

@Component
public class CompositeEntityFactory extends AbstractEntityFactory<CompositeEntityHandler<CompositeEntity>> {

	private final String SERVICE_PACKAGE = "com.cisco.ngfw.onbox.backend.handlers";
	
	protected String getAbsolutePathForRepository(String entityClassName) {
		// For example, "Foo" becomes com.cisco.ngfw.onbox.backend.handlers.FooHandler; nothing
		// here checks that such a class exists.
		String absolutePath = String.format("%s.%sHandler", SERVICE_PACKAGE, entityClassName);
		return absolutePath;
	}
	
}
