/*
 * A java.util.List that keeps newly appended elements in an in-memory buffer and, when the buffer
 * reaches a size limit, writes each one through the subclass's insertElementToSqlite into SQLite,
 * then counts them in numElementsInDb. Once anything has been written out, most List methods throw
 * IllegalStateException, because they can only answer from the buffer. enterReadOnlyMode is a
 * one-way switch: it flushes and closes the read-write connection if data was already flushed, and
 * it makes getConnection give each thread its own connection. close releases all of those
 * connections.
 */
package com.cisco.ngfw.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public abstract class SqliteBackedListBase<E> extends SqliteDbStoreBase implements List<E> {
    /**
     * Message for every IllegalStateException thrown when an operation would need elements that
     * already live in SQLite.
     */
    public static final String NOT_SUPPORTED = "Not supported";

    /**
     * Number of elements written by flushElements; any nonzero value makes the buffer-only List
     * methods below throw.
     */
    protected int numElementsInDb = 0;
    /**
     * Flush threshold; the constructor turns zero or negative values into 1, so each append then
     * flushes at once.
     */
    protected int maxNumElementsInMemory = 3000;
    /**
     * Elements appended since the last flush, in insertion order.
     */
    protected List<E> elementsInMemory = null;

    //entering into read only mode is a one-way switch.
    protected boolean readOnlyMode = false;
    //in readonly state, we maintain a thread local read-only connection
    private ThreadLocal<Connection> readOnlyConns = new ThreadLocal<Connection>();
    /**
     * Every connection created in read-only mode, across all threads, kept so close can close
     * them; a ThreadLocal cannot be enumerated.
     */
    private List<Connection> allReadOnlyConns = new ArrayList<Connection>();

    protected SqliteBackedListBase(File dbFile, boolean deleteOnDestroy, int maxNumElementsInMemory) {
	super(dbFile, deleteOnDestroy);
	// Example: a requested limit of 0 or -5 becomes 1.
	this.maxNumElementsInMemory = (maxNumElementsInMemory <= 0) ? 1 : maxNumElementsInMemory;
	this.elementsInMemory = new ArrayList<E>(this.maxNumElementsInMemory);
    }

    /**
     * Must write one element; flushElements calls it once per buffered element, in buffer order.
     */
    protected abstract void insertElementToSqlite(E element) throws SQLException;

    public synchronized void enterReadOnlyMode() {
	if (this.readOnlyMode) return;

	try {
	    // if there are elements in db, flush all in memory data 
	    // into sqlite and close read-write db connection.
	    if (this.numElementsInDb > 0) {
		flushElements();  
		// Closing the read-write connection before the flag is set means later reads go through
		// per-thread connections only.
		super.close();
	    } 
	    // use this flag to indicate we should use read-only connection now for read-only.
	    this.readOnlyMode = true;
	} catch (SQLException e) {
	    // The SQLException is wrapped unchecked; readOnlyMode is still false here, so a later call
	    // tries the switch again.
	    throw new IllegalStateException(e);
	}
    }

    public boolean isReadOnlyMode() {
	return this.readOnlyMode;
    }

    public void close() throws SQLException {
	// Holding the lock stops getConnection from registering a new connection while the list is
	// being closed.
	synchronized (this) {
	    // close read-write db file connection
	    super.close();
	    // close all read only connections, and reset containers.
	    for (Connection conn : allReadOnlyConns) {
		conn.close();
	    }
	    this.allReadOnlyConns = new ArrayList<Connection>();
	    // A fresh ThreadLocal drops every thread's cached connection, so a later read-only
	    // getConnection opens and registers a new one.
	    this.readOnlyConns = new ThreadLocal<Connection>();
	}
    }

    protected Connection getConnection() {
	if (!this.readOnlyMode) return super.getConnection();	// use read-write db file connection

	// else: in read-only mode in which we use read-only connection.
	Connection conn = this.readOnlyConns.get();
	// Fast path without locking for a thread that already has its connection.
	if (conn != null) return conn;		// has the read conn for this read thread before. 

	// The lock guards allReadOnlyConns, which is an ArrayList shared by all reader threads.
	synchronized (this) {
	    try {
		conn = this.sqliteDataSource.getConnection();
		// Autocommit makes each statement on this connection commit by itself.
		conn.setAutoCommit(true);
	    } catch (SQLException e) {
		throw new IllegalStateException(e);
	    }
	    this.readOnlyConns.set(conn);
	    this.allReadOnlyConns.add(conn);
	}
	return conn;
    }

    protected void checkBeforeWrite() {
	if (this.readOnlyMode) {
	    throw new IllegalStateException("Cannot change element(s) in list when it's in read-only mode!");
	}
    }

    /**
     * Example with limit 3000: 2999 buffered plus one more reaches 3000, so all of them are
     * flushed, numElementsInDb grows by 3000 and the buffer empties; it returns true as
     * Collection.add requires.
     */
    protected boolean appendElement(E element) {
	checkBeforeWrite();
	this.elementsInMemory.add(element);

	// when number of elements in memory reach a threshold, flush them
	// all elements into sqlite.
	if (this.elementsInMemory.size() >= this.maxNumElementsInMemory) {
	    try {
		flushElements();
	    } catch (SQLException e) {
		throw new IllegalStateException(e);
	    }
	}
	return true;
    }

    protected boolean appendElements(Collection<? extends E> elements) {
	checkBeforeWrite(); 

	// The whole collection is added before the check, so the buffer can overshoot: with limit 3, 1
	// buffered plus 5 added gives 6, and all 6 are flushed together.
	this.elementsInMemory.addAll(elements);

	// when number of elements in memory reach a threshold, flush them
	// all elements into sqlite.
	if (this.elementsInMemory.size() >= this.maxNumElementsInMemory) {
	    try {
		flushElements();
	    } catch (SQLException e) {
		throw new IllegalStateException(e);
	    }
	}
	return true;
    }

    protected void flushElements() throws SQLException {
	for (E elem: this.elementsInMemory) {
	    // The count rises per successful insert, so elements inserted before a failing one are
	    // already counted.
	    insertElementToSqlite(elem);
	    this.numElementsInDb++;
	}
	this.elementsInMemory.clear();
	this.flushAllTableRows();  // make sure all elements in sqlite db file.
    }

    @Override
    public boolean add(E e) {
	return appendElement(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
	return appendElements(c);
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
	checkBeforeWrite();
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.removeIf(filter);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override 
    public Stream<E> stream() {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.stream();
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override 
    public Stream<E> parallelStream() {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.parallelStream();
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override 
    public void forEach(Consumer<? super E> action) {
	if (this.numElementsInDb == 0) {
	    this.elementsInMemory.forEach(action);
	    return;
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    //////// following methods inherited from List only work while no elements have been flushed to sqlite
    @Override
    public int size() {
	// Counts both stores, so size and isEmpty keep working after a flush, unlike the methods
	// around them.
	return this.numElementsInDb + this.elementsInMemory.size();
    }

    @Override
    public boolean isEmpty() {
	return (size() == 0);
    }

    @Override
    public boolean contains(Object o) {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.contains(o);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public Iterator<E> iterator() {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.iterator();
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public Object[] toArray() {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.toArray();
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override 
    public <T> T[] toArray(T[] a) {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.toArray(a);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public boolean remove(Object o) {
	checkBeforeWrite();  

	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.remove(o);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.containsAll(c);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
	checkBeforeWrite();  

	if (this.numElementsInDb == 0) {
	    // Unlike addAll(c), this insertion never checks the threshold, so the buffer can grow past
	    // the limit until the next append.
	    return this.elementsInMemory.addAll(index, c);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
	checkBeforeWrite();  

	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.removeAll(c);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
	checkBeforeWrite();  

	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.retainAll(c);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public void clear() {
	checkBeforeWrite();

	if (this.numElementsInDb == 0) {
	    this.elementsInMemory.clear();
	    return;
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public E get(int index) {
	if (this.numElementsInDb == 0) {
	    // Indices refer to buffer positions, which equal list positions only because nothing has
	    // been flushed.
	    return this.elementsInMemory.get(index);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public E set(int index, E element) { 
	checkBeforeWrite();

	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.set(index, element);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public void add(int index, E element) {
	checkBeforeWrite();

	if (this.numElementsInDb == 0) {
	    // No threshold check here either; the next add or addAll flushes.
	    this.elementsInMemory.add(index, element);
	    return;
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public E remove(int index) {
	checkBeforeWrite();

	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.remove(index);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public int indexOf(Object o) {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.indexOf(o);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public int lastIndexOf(Object o) {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.lastIndexOf(o);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public ListIterator<E> listIterator() {
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.listIterator();
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override
    public ListIterator<E> listIterator(int index) { 
	if (this.numElementsInDb == 0) {
	    return this.elementsInMemory.listIterator(index);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }

    @Override 
    public List<E> subList(int fromIndex, int toIndex) {
	if (this.numElementsInDb == 0) {
	    // ArrayList.subList returns a view backed by the buffer, not a copy.
	    return this.elementsInMemory.subList(fromIndex, toIndex);
	}

	throw new IllegalStateException(NOT_SUPPORTED);
    }
}
