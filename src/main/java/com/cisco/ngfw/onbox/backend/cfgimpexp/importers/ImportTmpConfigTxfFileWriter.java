/*
 * Writes configuration entities to a temporary text file as one JSON array. The first element is a
 * fixed metadata object, followed by one element per input entity. getTmpConfigFile picks the
 * target: it first applies the configured file-count limit to the configured directory, then asks
 * for a unique name there. writeToTxtFile then fills that file. Each entity is serialized through
 * IdEntityWrapperFields, which replaces the wrapper's data with a SimpleIdEntityWrapper and
 * reports the wrapper's kind as its type.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.models.cfgimpexp.IdEntityWrapper;
import com.cisco.ngfw.onbox.utils.ConfigFileUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Write all input configuration entities to a temporary txf configuration file
 * 
 */
@Component
@Scope("prototype")
public class ImportTmpConfigTxfFileWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportTmpConfigTxfFileWriter.class);

    @Autowired
    protected ConfigImpExpModelClassInfo configImpExpModelClassInfo;

    @Value("${rest.api.version}")
    protected String restApiVersion;

    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;

    @Value("${ConfigImportExport.max.config.files.count}")
    protected int maxConfigFileCount;

    public File getTmpConfigFile(String desiredFileName) throws IOException {
        File parentDir = new File(configImportExportConfigFilesDirPath);

        ConfigFileUtils.checkFileCountAndPurge(parentDir, maxConfigFileCount);

        // The returned name may differ from desiredFileName, so callers must use the returned
        // File, not their own name.
        String actualFileName = ConfigFileUtils.getUniqueFileName(parentDir, desiredFileName);

        return new File(parentDir, actualFileName);
    }

    public void writeToTxtFile(File tmpConfigTxtFile, List<IdEntityWrapper> inputEntities) throws IOException {
        LOGGER.info("writeToTxtFile - Starts, numer of inputEntities is {}, output file is {}", inputEntities.size(),
                tmpConfigTxtFile.getName());

        ObjectMapper objectMapper = configImpExpModelClassInfo.getJsonObjectMapper();

        // FileOutputStream opened this way overwrites any existing content of the file rather than
        // appending to it.
        PrintWriter txtWriter = new PrintWriter(new FileOutputStream(tmpConfigTxtFile));
        try {
            // Layout is "[", the metadata object, then a "," line before each entity, then "]".
            // Because metadata always comes first, no entity needs special comma handling. With an
            // empty list, the array holds only the metadata object.
            txtWriter.println("[");

            // write metadata info
            writeMetaInfoEntry(txtWriter, objectMapper);

            for (IdEntityWrapper inputEntity : inputEntities) {
                writeInputEntity(inputEntity, txtWriter, objectMapper);
            }

            txtWriter.println("]");

            txtWriter.flush();
        } finally {
            // Closing in finally releases the file even when a JsonProcessingException stops the
            // loop, which leaves a partial array in the file.
            txtWriter.close();
        }

        LOGGER.info("writeToTxtFile - Ends");
    }

    protected void writeMetaInfoEntry( final PrintWriter txtWriter, ObjectMapper objectMapper) throws JsonProcessingException
    {
        // HashMap does not fix key order, so the order of these three keys in the JSON can vary.
        Map<String,Object> metaMap = new HashMap<String,Object>();
        metaMap.put("type", "metadata");
        metaMap.put("apiVersion", restApiVersion);
        // configType is always DELTA_CONFIG, whatever the input entities are.
        metaMap.put("configType", "DELTA_CONFIG");

        String jsonStr = objectMapper.writer().writeValueAsString(metaMap);
        
        txtWriter.println(jsonStr);        
    }
    
    protected void writeInputEntity(IdEntityWrapper inputEntity, final PrintWriter txtWriter, ObjectMapper objectMapper)
            throws JsonProcessingException {
        String jsonStr = convertToJson(inputEntity, objectMapper);
        txtWriter.println(',');
        txtWriter.println(jsonStr);
    }
    
    
    /**
     * Static so any caller with an ObjectMapper can produce the same per-entity JSON that
     * writeInputEntity writes.
     */
    public static String convertToJson(IdEntityWrapper idEntityWrapper, ObjectMapper objectMapper)
            throws JsonProcessingException {
        IdEntityWrapperFields idEntityWrapperFields = new IdEntityWrapperFields(idEntityWrapper);
        String jsonStr = objectMapper.writer().writeValueAsString(idEntityWrapperFields); 
        return jsonStr;
    }
    
    
    /**
     * Mimic fields of IdEntityWrapper except using SimpleIdEntityWrapper for the
     * "data" field.
     *
     */
    public static class IdEntityWrapperFields {

        /**
         * Built once in the constructor. Every other getter reads straight through to origWrapper
         * at serialization time.
         */
        private ConfigImpExpModelClassInfo.SimpleIdEntityWrapper data = null;
        private IdEntityWrapper origWrapper = null; 

        public IdEntityWrapperFields(IdEntityWrapper idEntityWrapper) {
            this.origWrapper = idEntityWrapper;
            this.data = new ConfigImpExpModelClassInfo.SimpleIdEntityWrapper(idEntityWrapper.getData());
        }

        public IdEntityWrapper.IdEntityWrapperActionType getAction() {
            return origWrapper.getAction();
        }

        public String getOldName() {
            return origWrapper.getOldName();
        }

        public String getParentId() {
            return origWrapper.getParentId();
        }

        public String getParentName() {
            return origWrapper.getParentName();
        }

        public Integer getIndex() {
            return origWrapper.getIndex();
        }

        public ConfigImpExpModelClassInfo.SimpleIdEntityWrapper getData() {
            return data;
        }

        /**
         * The JSON "type" property carries the wrapper's kind.
         */
        public String getType() {
            return origWrapper.getKind();
        }
    }
}
