/*
 * Thin wrapper over OGM session calls: every method gets a session through getSession and
 * delegates to it. Inside a Spring transaction all calls share the bound session and its cache.
 * Outside one, each call opens its own session, so consecutive calls share nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.template;

import com.cisco.ngfw.onbox.backend.repositories.transactions.Neo4jTransactionManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.cypher.ComparisonOperator;
import org.neo4j.ogm.cypher.Filter;
import org.neo4j.ogm.model.Result;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;

/**
 * Data access over the Neo4j OGM. Each operation runs on the session of the Spring transaction of
 * the thread ({@link Neo4jTransactionManager}); outside a transaction it runs on a new session.
 */
public class Neo4jTemplate {

    private final SessionFactory sessionFactory;

    public Neo4jTemplate(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    protected Session getSession() {
        Session session = Neo4jTransactionManager.getBoundSession(sessionFactory);
        // A session opened here is not bound to the thread, so the next call gets another one.
        return session != null ? session : sessionFactory.openSession();
    }

    public <T> T execute(Neo4jCallback<T> callback) {
        // The callback receives a session resolved the same way as for the other methods.
        return callback.doInNeo4jOgm(getSession());
    }

    public <T> T load(Class<T> type, Long id) {
        return getSession().load(type, id);
    }

    public <T> T load(Class<T> type, Long id, int depth) {
        return getSession().load(type, id, depth);
    }

    public <T> Collection<T> loadAll(Class<T> type) {
        return getSession().loadAll(type);
    }

    public <T> Collection<T> loadAll(Class<T> type, int depth) {
        return getSession().loadAll(type, depth);
    }

    public <T> Collection<T> loadAll(Collection<T> objects) {
        return getSession().loadAll(objects);
    }

    public <T> Collection<T> loadAllByProperty(Class<T> type, String name, Object value) {
        return getSession().loadAll(type, new Filter(name, ComparisonOperator.EQUALS, value));
    }

    /**
     * The first entity whose property has the value, or null when none has it.
     */
    public <T> T loadByPropertyOrNull(Class<T> type, String name, Object value) {
        Iterator<T> found = loadAllByProperty(type, name, value).iterator();
        // Which entity comes first follows the collection's iteration order; no entity is
        // preferred.
        return found.hasNext() ? found.next() : null;
    }

    public <T> T save(T entity) {
        // Returns the same instance it was given, after the session has saved it.
        getSession().save(entity);
        return entity;
    }

    public <T> T save(T entity, int depth) {
        getSession().save(entity, depth);
        return entity;
    }

    public void delete(Object entity) {
        getSession().delete(entity);
    }

    public Result query(String cypher, Map<String, ?> parameters) {
        return getSession().query(cypher, parameters);
    }

    public Result query(String cypher, Map<String, ?> parameters, boolean clearNeo4jSession) {
        // The clear affects the following query only when both run on one bound session; outside a
        // transaction they use different sessions.
        if (clearNeo4jSession) {
            clear();
        }
        return query(cypher, parameters);
    }

    public <T> Iterable<T> queryForObjects(Class<T> objectType, String cypher, Map<String, ?> parameters) {
        return getSession().query(objectType, cypher, parameters);
    }

    public void clear() {
        // Drops the session's cached entities, so later loads in that session read from the
        // database.
        getSession().clear();
    }
}
