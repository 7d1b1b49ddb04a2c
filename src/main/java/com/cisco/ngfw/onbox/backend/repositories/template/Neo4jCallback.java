package com.cisco.ngfw.onbox.backend.repositories.template;

import org.neo4j.ogm.session.Session;

/**
 * Unit of work run by the template against an OGM session; the single method makes it usable as a
 * lambda.
 */
@FunctionalInterface
public interface Neo4jCallback<T> {

	/**
	 * Apply the operation in context of the given {@link org.neo4j.ogm.session.Session}.
	 *
	 * @param session the {@link Session} to use
	 * @return a result, if any or null
	 *
	 */
	T doInNeo4jOgm(Session session);

}
