/*
 * Stores the list's elements as Java-serialized BLOB rows in one sqlite table, on top of the
 * in-memory/db split kept by SqliteBackedListBase. When an element goes to the db,
 * insertElementToSqlite serializes it and passes it to the batched insert of SqliteDbStoreBase.
 * Reading walks the in-memory list alone while the db holds nothing. Otherwise it runs a query
 * ordered by the autoincrement id and deserializes the rows one by one.
 */
package com.cisco.ngfw.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A list of serializable elements that keeps up to maxNumElementsInMemory of them in memory and
 * the rest, in insertion order, in a sqlite db file.
 */
public class SqliteBackedList<E> extends SqliteBackedListBase<E> {

    private static final String TABLE_NAME = "elements";
    /**
     * AUTOINCREMENT ids only grow, so ordering by element_id in QUERY returns the rows in
     * insertion order.
     */
    private static final String CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS elements (element_id INTEGER PRIMARY KEY AUTOINCREMENT, element BLOB NOT NULL)";
    private static final String INSERT = "INSERT INTO elements (element) VALUES(?)";
    private static final String QUERY = "SELECT element FROM elements ORDER BY element_id";
    /**
     * One table with no indexes, and inserts executed in batches of 100 rows.
     */
    private static final List<SqliteDbStoreBase.DbTableInfo> TABLE_INFOS = Arrays.asList(
        new SqliteDbStoreBase.DbTableInfo(TABLE_NAME, CREATE_TABLE, null, INSERT, 100));

    public SqliteBackedList(File dbFile, boolean deleteOnDestroy, int maxNumElementsInMemory) {
        super(dbFile, deleteOnDestroy, maxNumElementsInMemory);
    }

    @Override
    protected List<SqliteDbStoreBase.DbTableInfo> getDbTableInfoEntries() {
        return TABLE_INFOS;
    }

    @Override
    protected void insertElementToSqlite(E element) throws SQLException {
        insertTableRow(TABLE_NAME, new Object[] { serializeObject(element) });
    }

    /**
     * Java serialization of one element, as stored in a BLOB column.
     */
    public static byte[] serializeObject(Object element) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray is read, because ObjectOutputStream buffers
        // block data and reading earlier could return incomplete bytes. An element that cannot be
        // serialized fails here with an IOException, which is rethrown unchecked.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(element);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize element", e);
        }
        return bytes.toByteArray();
    }

    public static Object deserializeToObject(byte[] blob) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
            // A blob not written by serializeObject, or a class that is not on the classpath,
            // fails as IllegalStateException.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot deserialize element", e);
        }
    }

    /**
     * Elements in the db file come first, then those still in memory, in the order they were
     * added.
     */
    @Override
    public Iterator<E> iterator() {
        // With nothing in the db, only the in-memory list is iterated and no connection is opened.
        if (this.numElementsInDb == 0) {
            return this.elementsInMemory.iterator();
        }
        // Outside read-only mode, pending writes are flushed first so the query sees them. A
        // failed flush surfaces as IllegalStateException.
        if (!isReadOnlyMode()) {
            try {
                flushElements();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new SqliteBackedIterator<E>(new SqliteBackedIterator.ObjectDeserializer<E>() {
            @SuppressWarnings("unchecked")
            @Override
            public E getObjectFromRow(ResultSet resultSet) throws SQLException {
                // Column 1 is the element BLOB selected by QUERY.
                return (E) deserializeToObject(resultSet.getBytes(1));
            }
        }, getConnection(), QUERY, new Object[0]);
    }
}
