/*
 * Supplies the shared machinery for writing encrypted configuration exports: a header block with
 * export metadata, and for each batch of entities a block holding one JSON object per line, each
 * block encrypted with the caller's key. Subclasses decide how entities serialize by configuring
 * two mappers, one for masked and one for unmasked output. Callers pick between the two mappers on
 * each call with the masked flag. exportViaWriter appends a blank after every block it writes. A
 * caller that appends a blank after createHeaders and then calls exportViaWriter repeatedly gets a
 * blank-separated sequence of encrypted blocks.
 */
package com.cisco.ngfw.onbox.backend.services.json;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseExporter.class);

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    static final String BLANK = " ";


    @Autowired
    private SystemInformationRepository systemInformationRepository;

    /**
     * Both mappers are built during field initialisation, so configureObjectMapper runs before any
     * subclass constructor body or injected field is set; implementations must rely only on their
     * arguments.
     */
    private final ObjectMapper maskedMapper = createObjectMapper(true);

    private final ObjectMapper unmaskedMapper = createObjectMapper(false);

    protected abstract void configureObjectMapper(ObjectMapper objectMapper, boolean masked);

    /**
     * The metadata JSON plus a line separator is encrypted as one block; any separator after it is
     * left to the caller.
     */
    protected String createHeaders(boolean masked, Key key) {
        String headers = createJsonMetadata(masked) + LINE_SEPARATOR;
        return EncryptionUtil.encrypt(headers, key);
    }

    /**
     * Serializes the whole collection into one string and encrypts it as a single block.
     * JsonProcessingException from serialization is an IOException, so it too becomes
     * GENERAL.unknownError. An empty collection still triggers an encrypt call and a trailing
     * blank.
     */
    protected void exportViaWriter(Collection<? extends IdEntity> configEntityList, Writer writer,
                                      boolean masked, Key key) {
        try {
            writer.append(EncryptionUtil.encrypt(writeValue(configEntityList, masked), key));
            writer.append(BLANK);
        } catch (IOException e) {
            LOGGER.error(String.format("Error while writing Config Entities, because: %s", e));
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    protected String getFormattedDateNow() {
        return DATE_FORMAT.format(new Date());
    }

    /**
     * Produces {"metadata":{...}} with "Generated on" in MM-dd-yyyy form and the masked flag.
     * "Exported version" is present only when the stored "default" system information is an
     * FTDSystemInformation with a non-null software version; otherwise the key is absent.
     */
    private String createJsonMetadata(boolean masked) {
        JsonNodeFactory factory = JsonNodeFactory.instance;

        ObjectNode parent = factory.objectNode();
        ObjectNode child = factory.objectNode();

        SystemInformation persistenceSystemInformation =
                systemInformationRepository.getEntity("default", new RepositoryParam(),
                                                      false);

        persistenceSystemInformation.ofType(FTDSystemInformation.class)
                                    .ifPresent(systemInfo -> Optional.ofNullable(systemInfo.getSoftwareVersion())
                                                                     .ifPresent(v -> child
                                                                             .put("Exported version", v)));
        child.put("Generated on", getFormattedDateNow());
        child.put("Masked", masked);

        parent.set("metadata", child);

        return String.valueOf(parent);
    }

    /**
     * Each entity is wrapped and written as its own JSON line, so three entities give three lines,
     * each ending in the platform line separator; an empty collection gives an empty string.
     */
    private String writeValue(Collection<? extends IdEntity> configEntityList, boolean masked)
            throws JsonProcessingException {
        List<EntitySimpleWrapper> wrappedObjects =
                configEntityList.stream()
                                .map(EntitySimpleWrapper::new)
                                .collect(Collectors.toList());

        ObjectMapper mapperToUse = masked ? maskedMapper : unmaskedMapper;
        StringBuilder builder = new StringBuilder();
        for (EntitySimpleWrapper entity : wrappedObjects) {
            builder.append(mapperToUse.writeValueAsString(entity)).append(LINE_SEPARATOR);
        }

        return builder.toString();
    }

    private ObjectMapper createObjectMapper(boolean masked) {
        JsonFactory jsonFactory = new JsonFactory();
        ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
        // EntitySimpleWrapper unwraps its entity; with this off, Jackson omits type identifiers of
        // an unwrapped entity instead of failing.
        objectMapper.configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
        // Entities with no serializable properties are written as {} instead of raising an error.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        configureObjectMapper(objectMapper, masked);

        return objectMapper;
    }
}
