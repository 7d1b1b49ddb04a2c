/*
 * Holds one task's query results and serves them in pages sorted by a named field. A sort is done
 * in place and the field and direction are remembered, so repeat requests in the same order skip
 * sorting. removeFromMemory writes the records to a file and drops them, and loadToMemory reads
 * them back. getResults needs the records in memory, so a caller that finds isInMemory false must
 * load them first. lastTouch holds the time of the last page read, or of construction.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskResults {
    private static Logger logger = LoggerFactory.getLogger(TaskResults.class);

    /**
     * Orders records by one event field, looked up once by name in the field catalog. For a
     * descending sort the operands are swapped rather than the result negated.
     */
    static class RecordSorting implements Comparator<QueryRecord> {
        private int sortFieldId;
        private boolean ascend;

        public RecordSorting(String sortField, boolean ascend) {
            EvFieldCatalog catalog = EvFieldCatalog.getInstance();
            EvFieldDef evDef = catalog.getEvFieldDefByName(sortField);
            // The sort field name must exist in the catalog, since its id is read straight from
            // the returned definition.
            sortFieldId = evDef.getId();
            this.ascend = ascend;
        }

        @Override
        public int compare(QueryRecord obj1, QueryRecord obj2) {
            Event eObj1 = (Event) obj1;
            Event eObj2 = (Event) obj2;

            EvField f1 = null;
            EvField f2 = null;
            if (ascend) {
                f1 =  eObj1.getField(sortFieldId);
                f2 = eObj2.getField(sortFieldId);
            } else {
                f2 =  eObj1.getField(sortFieldId);
                f1 = eObj2.getField(sortFieldId);
            }
            
            // A missing field sorts first when ascending. Because of the swap, it sorts last when
            // descending.
            if (f1 == null) {
                return f2 == null ? 0 : -1;
            }
            if (f2 == null) {
                return 1;
            }

            Object v1 = f1.getComparableValue();
            Object v2 = f2.getComparableValue();
            // Values that are not Comparable are logged and treated as equal, which leaves those
            // records in their current relative order because Collections.sort is stable.
            if (v1 instanceof Comparable) {
                return ((Comparable) v1).compareTo((Comparable) v2);
            } else {
                logger.error("query sorting: object is not comparable");
                return 0;
            }
        }
    }

    private static final String REC_FILE = "records";
    private static final String clazz = TaskResults.class.getName();
    private long lastTouch = System.currentTimeMillis();
    private String fileDir;
    private String taskID;

    /**
     * Starts empty, so the first request naming a field triggers a sort, except an ascending
     * request with an empty name.
     */
    private String sortField = "";
    private boolean sortAscend = true;

    private List<QueryRecord> records = null;

    public TaskResults(String taskID, String fileDir,
            List<QueryRecord> results) {       
        this.taskID = taskID;       
        this.fileDir = fileDir;
        records = results;
    }

    public String getTaskID() {
        return taskID;
    }

    private void sortResult(String sorting, boolean sortAscend) {
        Collections.sort(records, new RecordSorting(sorting, sortAscend));
        this.sortField = sorting;
        this.sortAscend = sortAscend;
    }

    public List<QueryRecord> getResults(int start, int count, List<PagenateQuery.SortByField> sortFields) {
        setLastTouch();

        // Only the first sort field is used, and the list must not be empty.
        PagenateQuery.SortByField field = sortFields.get(0);
        if (!field.name.equals(sortField) || (field.ascending != sortAscend)) {
            sortResult(field.name, field.ascending);
        }
        return getResults(start, count);


    }

    public List<QueryRecord> getResults(int start, int count) {
        ArrayList<QueryRecord> ret = new ArrayList<QueryRecord>();
        // Copies at most count records from start on, e.g. start 8, count 5 with 10 records
        // returns records 8 and 9. A start past the end returns an empty list.
        for (int i = 0; i < count; i++) {
            if (start + i < records.size()) {
                ret.add(records.get(start + i));
            } else {
                break;
            }
        }
        setLastTouch();

        return ret;
    }

    public int getTotalRecCount() {
        return records.size(); 
    }

    /**
     * Writes the records to fileDir/taskID/records and then drops them from memory; when the write
     * fails they stay in memory.
     */
    public void removeFromMemory() {
        String dir = fileDir + File.separator
                + taskID;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        DataOutputStream out = null;
        boolean written = false;
        try {
            String recFile = dir + File.separator
                    + REC_FILE;
            out = new DataOutputStream(new FileOutputStream(recFile));
            // start writing objects
            // first write number of objects
            out.writeInt(records.size());

            for (QueryRecord obj : records) {
                // classname
                String className = obj.getClass().getName();
                // data
                byte[] data = obj.toBytes();
                // Records whose toBytes returns null are not written.
                if (data != null) {
                    out.writeUTF(className);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            written = true;

        } catch (Exception ex) {
            logger.error(clazz, "While writing cache to HD", ex);

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(clazz,
                            "While closing stream in removeFromMemory", e);
                }
            }
            if (written) {
                records = null;
            }
        }
    }

    public QueryRecord loadQueryRecord(byte[] data) throws IOException {
        // The codec is chosen from the first byte of the record bytes, so an empty array throws.
        CodecManager.ObjectType ot = CodecManager.ObjectType
                .getObjectType(data[0]);
        return ot.getCodec().decode(data);
    }
    
    /**
     * Reads back the file written by removeFromMemory; when the file cannot be read in full,
     * records stays out of memory and the error is thrown to the caller.
     */
    public void loadToMemory() {
        DataInputStream in = null;
        try {
            String dir = fileDir + File.separator
                    + taskID;
            String recFile = dir + File.separator
                    + REC_FILE;

            in = new DataInputStream(new FileInputStream(recFile));

            // A fresh list replaces any records before reading. On any failure it is reset to
            // null, so a partial list is never kept.
            records = new ArrayList<QueryRecord>();

            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // class name is stored but not needed for decoding
                in.readUTF();
                int size = in.readInt();
                byte[] data = new byte[size];
                // readFully throws if the file ends before size bytes are read, which ends the
                // load through the catch below.
                in.readFully(data);

                QueryRecord qr = loadQueryRecord(data);
                records.add(qr);
            }

        } catch (Exception ex) {
            logger.error(clazz, "While loading cache from HD", ex);
            records = null;
            throw new RuntimeException("While loading cache from HD", ex);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger
                            .error(clazz, "While closing stream in loadToMemory",
                                    e);
                }
            }

        }
    }

    public boolean isInMemory() {
        return (records != null);
    }
    
    public long getLastTouch() {
        return lastTouch;
    }
    
    private void setLastTouch() {
        lastTouch = System.currentTimeMillis();
    }

}
