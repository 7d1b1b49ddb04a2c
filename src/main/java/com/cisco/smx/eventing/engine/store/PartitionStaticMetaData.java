package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;

import java.util.List;

import org.apache.lucene.util.Version;

/**
 * Defines static (i.e. non time-sensitive) meta-data of a partition.
 *
 */
public class PartitionStaticMetaData
{
    /**
     * This class captures indexing data for a particular event field in 
     * a partition.
     *
     */
    public static class PartitionFieldInfo
    {
        /**
         * Field id together with indexer and field types records how each field was indexed when
         * the partition was built.
         */
        private int mFieldId;
        private EvFieldIndexer.ConstraintType mIndexerType;
        private EvFieldDef.EvFieldType mEvFieldType;
        /**
         * Defaults to 0 unless a setter supplies it; it is also part of toString output.
         */
        private byte mBitShiftNumber = 0;
        
        /**
         * Constructor to use
         * @param fieldId
         * @param indexerType
         * @param evFieldType
         */
        public PartitionFieldInfo(int fieldId, EvFieldIndexer.ConstraintType indexerType, EvFieldDef.EvFieldType evFieldType)
        {
            this.mFieldId     = fieldId;
            this.mIndexerType = indexerType;
            this.mEvFieldType = evFieldType;
        }
        
        /**
         * Default constructor
         */
        public PartitionFieldInfo()
        {
        }
        
        /**
         * @return the numeric field id 
         */
        public int getFieldId()
        {
            return mFieldId;
        }
        
        /**
         * Setter
         * @param fieldId
         */
        public void setFieldId(int fieldId)
        {
            this.mFieldId = fieldId;
        }
        
        /**
         * @return type of indexer used for this field 
         */
        public EvFieldIndexer.ConstraintType getIndexerType()
        {
            return mIndexerType;
        }
        
        /**
         * Setter
         * @param indexerType
         */
        public void setIndexerType(EvFieldIndexer.ConstraintType indexerType)
        {
            this.mIndexerType = indexerType;
        }

        /**
         * @return EvFieldType for the field 
         */
        public EvFieldDef.EvFieldType getEvFieldType()
        {
            return mEvFieldType;
        }
        
        /**
         * Setter
         * @param fieldType
         */
        public void setEvFieldType(EvFieldDef.EvFieldType fieldType)
        {
            this.mEvFieldType = fieldType;
        }
        
        /**
         * 
         * @return a string value for this object 
         */
        @Override
        public String toString()
        {
            return "PartitionFieldInfo [mFieldId=" + mFieldId + ", mIndexerType=" + mIndexerType + ", mEvFieldType=" + mEvFieldType
                            + ", mBitShiftNumber=" + mBitShiftNumber + "]";
        }

        /**
         * Setter
         * @param bitShiftNumber
         */
        public void setBitShiftNumber(byte bitShiftNumber)
        {
            this.mBitShiftNumber = bitShiftNumber;
        }

        /**
         * @return the bit shift number of the indexer
         */
        public byte getBitShiftNumber()
        {
            return mBitShiftNumber;
        }
    }

    
    // Version of Lucene used by the application plane and utilized by the partition index files.
    private Version mLuceneVersion;
    
    // Version of the application plane used to build the partition.
    private String mApplicationPlaneVersion;
    
    // Version of the event catalog used by the application plane
    // to build and query the partition
    private String mEvFieldCatalogVersion;

    // List of indexed field data
    private List<PartitionFieldInfo> mIndexedFieldInfo;
    
    /**
     * default constructor
     */
    public PartitionStaticMetaData()
    {
    }
    
    
    public void setApplicationPlaneVersion( String appPlaneVer)
    {
        this.mApplicationPlaneVersion = appPlaneVer;
    }
    
    /**
     * Return the version of the Lucene library used by the Application Plane and used to create the Lucene Index
     * @return the lucene version
     */
    public Version getLuceneVersion()
    {
        return mLuceneVersion;
    }
    
    /**
     * Return the version of the Application Plane used to build the partition
     * @return the application plane version
     */
    public String getApplicationPlaneVersion()
    {
        return mApplicationPlaneVersion;
    }
    
    /**
     * Returns the version of the event catalog used by the application plane.
     * @return the event catalog version
     */
    public String getEvFieldCatalogVersion()
    {
        return mEvFieldCatalogVersion;
    }
    
    /**
     * Returns the list of indexed field data for the partition
     * @return the indexed field data
     */
    public List<PartitionFieldInfo> getIndexedFieldInfo()
    {
        // Returns the internal list itself rather than a copy, and it is null until the setter is
        // called.
        return mIndexedFieldInfo;
    }

    public void setIndexedFieldInfo(List<PartitionFieldInfo> indexedFieldInfoList)
    {
        mIndexedFieldInfo = indexedFieldInfoList;
    }

    
    public void setLuceneVersion(Version ver)
    {
        mLuceneVersion = ver;
    }
    
    /**
     * Sets the value that getEvFieldCatalogVersion returns, even though the names differ.
     */
    public void setEvCatalogVersion(String ver)
    {
    	mEvFieldCatalogVersion = ver;
    }


    @Override
    public String toString()
    {
        return "PartitionMetaData [mLuceneVersion=" + mLuceneVersion + ", mApplicationPlaneVersion="
                        + mApplicationPlaneVersion + ", mEvFieldCatalogVersion=" + mEvFieldCatalogVersion
                        + ", mIndexedFieldInfo=" + mIndexedFieldInfo + "]";
    }


}
