package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import java.util.Collection;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Class used to store Lucene artifacts that can or should be called by
 * a thread.  These objects can be cleaned up using a ThreadLocal.  Use
 * this class with care.
 */
public class LuceneContext
{
    private Document mDocument = new Document();
    private HashMap<Integer, Field> mFields = null;

    /**
     * Build once per thread: fields are reused across documents, so the instance must not be
     * shared between threads.
     */
    public LuceneContext()
    {
        // Create the document hosting all fields
        mDocument = new Document();

        // Create the Lucene fields

        mFields = new HashMap<Integer, Field>();

        // Only process the fields that are indexed
        Collection<EvFieldDef> catalogFields = EvFieldCatalog.getInstance().getAllEvFields();
        for (EvFieldDef fieldDef : catalogFields)
        {
            // Only catalog fields marked as indexed get a reusable Field, keyed by catalog id.
            if (fieldDef.isIndexedField())
            {
                Field field = fieldDef.getIndexField(Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);

                mFields.put(fieldDef.getId(), field);
            }
        }

        Field dataField = new Field(
            Partition.DATA_FIELD,
            new byte[10] // this value will be replaced before indexing so not important here
            );
        // The data field uses id 0, so a catalog field with id 0 would be replaced by it in the
        // map.
        mFields.put(Partition.DATA_FIELD_ID, dataField);
    }

    /**
     * @return the Lucene Document.
     */
    public Document getLuceneDocument()
    {
        return mDocument;
    }

    /**
     * @return the Lucene Fields.
     */
    public HashMap<Integer, Field> getLuceneFields()
    {
        return mFields;
    }
}
