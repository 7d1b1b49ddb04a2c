/*
 * At class load, builds a JSON description of the current index layout and caches it as a string.
 * It records the Lucene version, management plane version and field catalog version. It also
 * records, for each indexed catalog field, its id, constraint type and type, plus the bit shift
 * for ShiftableNumericIndexer fields. The static helpers convert PartitionStaticMetaData to and
 * from JSON with the same Gson setup, which registers VersionInstanceCreator for Lucene Version.
 * Build errors are logged and leave the string as last assigned.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.engine.util.EvSystemProps;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.indexers.ShiftableNumericIndexer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care of all the operations wrt Partition MetaData.
 */
public class PartitionMetaDataHandler {

    /**
     * Key under which the metadata JSON is stored.
     */
    public static final String PARTITION_META_DATA_KEY = "partitionMetaData";
    private static Logger logger = LoggerFactory.getLogger(PartitionMetaDataHandler.class);
    
    /**
     * Empty until loadMetaData assigns it; returned as-is by getParititionMetaDataJsonStr.
     */
    private static String mPartitionMetatDataJson = "";
    /**
     * Type passed to Gson in both directions so serializing and parsing agree on
     * PartitionStaticMetaData.
     */
    private static Type mDataType  =
                   new TypeToken<PartitionStaticMetaData>() { }.getType();
    
    /*
    * Creating Json string of PartitionMetaData
    * from current meta information
    */
    static
    {
        // Runs once at class initialization, so the field catalog and system properties must be
        // usable at that point.
        loadMetaData();
    }
    
    
    private static void loadMetaData(){
       try
       {   
          
          Gson json = getGsonForPartitionMetadata();
          //Construct current partitionMetaData Information
          PartitionStaticMetaData partitionMetaData = new PartitionStaticMetaData();
          partitionMetaData.setLuceneVersion(PartitionFlatWriter.getLuceneVersion());
          partitionMetaData.setApplicationPlaneVersion(EvSystemProps.getManagmentPlaneVersion());
          partitionMetaData.setEvCatalogVersion(EvFieldCatalog.getInstance().getCatalogVersion());
          partitionMetaData.setIndexedFieldInfo(new ArrayList<PartitionStaticMetaData.PartitionFieldInfo>());
          
          for (EvFieldDef def : EvFieldCatalog.getInstance().
                  getAllIndexedFields()){
             PartitionStaticMetaData.PartitionFieldInfo partitionFieldInfo = new PartitionStaticMetaData.PartitionFieldInfo(def.getId()
                     ,def.getIndexer().getConstraintType(), def.getType());
             if(def.getIndexer() instanceof ShiftableNumericIndexer){
                 ShiftableNumericIndexer shiftableIndexer = (ShiftableNumericIndexer)(def.getIndexer());
                 partitionFieldInfo.setBitShiftNumber(shiftableIndexer.getBitShiftNumer());
             }
             partitionMetaData.getIndexedFieldInfo().add(partitionFieldInfo);
          
             // Reserialized after each added field, so the final string holds every field; with no
             // indexed fields it is never assigned and stays empty.
             mPartitionMetatDataJson = json.toJson(partitionMetaData,mDataType);
          }
       }
       catch(Exception e){
           logger.error(PartitionMetaDataHandler.class.getName(), "Error while constructing "
                   + "ParititionMetaData. Empty meta information"
                   + "will be stored",e);
       }
       
    }
    
    static String getParititionMetaDataJsonStr() {
        return mPartitionMetatDataJson;
    }
    
    /**
     * Parses JSON produced by convertToJsonString or the cached string; malformed input raises
     * JsonParseException.
     */
    static PartitionStaticMetaData constructPartitionMetaDataFromJson(String jsonParititionMetaDataStr)
            throws JsonParseException {
        
        Gson gson = getGsonForPartitionMetadata();
        
        //Construct partitionMetaData Information from the json string
        PartitionStaticMetaData partitionMetaData  =
                   gson.fromJson(jsonParititionMetaDataStr,
                         mDataType);
        return partitionMetaData;
    }
    
    static String convertToJsonString(PartitionStaticMetaData partitionMetaData){
        
        Gson gson = getGsonForPartitionMetadata();
        
        return gson.toJson(partitionMetaData,
                        mDataType);
       
    }

    private static Gson getGsonForPartitionMetadata(){
        // A new Gson is built on every call, with the VersionInstanceCreator adapter registered
        // for Lucene Version.
        Gson gson = new GsonBuilder().registerTypeAdapter(Version.class,
                new VersionInstanceCreator()).create();
        return gson;
    }
}
