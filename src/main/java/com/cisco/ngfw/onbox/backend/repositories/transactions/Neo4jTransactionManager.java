/*
 * Implements Spring's transaction callbacks for one OGM session per thread. doGetTransaction picks
 * up any holder bound to the thread; doBegin creates and binds one if needed and starts the OGM
 * transaction. Commit and rollback act on the session's current transaction, and cleanup unbinds
 * only a holder that this transaction created. Suspend and resume move the holder off the thread
 * and back.
 */
package com.cisco.ngfw.onbox.backend.repositories.transactions;

import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;
import org.neo4j.ogm.transaction.Transaction;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring transactions over the Neo4j OGM: a transaction opens one OGM session, binds it to the
 * thread under its session factory (where the template finds it, see {@link #getBoundSession})
 * and runs the OGM transaction of that session; nested calls join it.
 */
public class Neo4jTransactionManager extends AbstractPlatformTransactionManager {

    private final SessionFactory sessionFactory;

    public Neo4jTransactionManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The session of the transaction running on this thread, or null.
     */
    public static Session getBoundSession(SessionFactory sessionFactory) {
        // The resource key is the session factory itself, so each factory has its own bound
        // session.
        SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
        return holder == null ? null : holder.session;
    }

    private static class SessionHolder {
        private final Session session;
        /**
         * Shared by every participant of the transaction, so a rollback-only mark from a joined
         * call reaches the outer transaction through isRollbackOnly.
         */
        private boolean rollbackOnly;

        private SessionHolder(Session session) {
            this.session = session;
        }
    }

    private static class Neo4jTransactionObject implements SmartTransactionObject {
        private SessionHolder holder;
        /**
         * True only when doBegin created the holder, which decides whether cleanup unbinds it.
         */
        private boolean newHolder;

        @Override
        public boolean isRollbackOnly() {
            // Spring reads this at commit, so a transaction whose holder is marked rollback-only
            // is rolled back instead of committed.
            return holder.rollbackOnly;
        }

        @Override
        public void flush() {
        }
    }

    @Override
    protected Object doGetTransaction() {
        Neo4jTransactionObject txObject = new Neo4jTransactionObject();
        // Null when nothing is bound; a holder found here is reused by isExistingTransaction and
        // doBegin.
        txObject.holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
        return txObject;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        Neo4jTransactionObject txObject = (Neo4jTransactionObject) transaction;
        // A bound holder whose session has no current OGM transaction does not count, so doBegin
        // starts a new transaction on that same session.
        return txObject.holder != null && txObject.holder.session.getTransaction() != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        Neo4jTransactionObject txObject = (Neo4jTransactionObject) transaction;
        if (txObject.holder == null) {
            txObject.holder = new SessionHolder(sessionFactory.openSession());
            txObject.newHolder = true;
            TransactionSynchronizationManager.bindResource(sessionFactory, txObject.holder);
        }
        // Reset at every begin, so a mark left by an earlier transaction on a reused holder does
        // not carry over.
        txObject.holder.rollbackOnly = false;
        // Example: a read-only definition starts a READ_ONLY OGM transaction, and any other
        // definition starts a READ_WRITE one.
        txObject.holder.session.beginTransaction(definition.isReadOnly()
                ? Transaction.Type.READ_ONLY : Transaction.Type.READ_WRITE);
    }

    @Override
    protected Object doSuspend(Object transaction) {
        ((Neo4jTransactionObject) transaction).holder = null;
        // The unbound holder is handed to Spring as the suspended resource. Clearing the object's
        // holder first makes doBegin open a fresh session for the new transaction.
        return TransactionSynchronizationManager.unbindResource(sessionFactory);
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
        // Rebinds the suspended holder under the same factory key.
        TransactionSynchronizationManager.bindResource(sessionFactory, suspendedResources);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        ((Neo4jTransactionObject) status.getTransaction()).holder.session.getTransaction().commit();
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        Transaction tx = ((Neo4jTransactionObject) status.getTransaction()).holder.session.getTransaction();
        // Only a current OGM transaction is rolled back; when there is none, the call does
        // nothing.
        if (tx != null) {
            tx.rollback();
        }
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ((Neo4jTransactionObject) status.getTransaction()).holder.rollbackOnly = true;
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        Neo4jTransactionObject txObject = (Neo4jTransactionObject) transaction;
        // A joined transaction leaves the binding in place for the transaction that created it.
        if (txObject.newHolder) {
            TransactionSynchronizationManager.unbindResourceIfPossible(sessionFactory);
        }
    }
}
