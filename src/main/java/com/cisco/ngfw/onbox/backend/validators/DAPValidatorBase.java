package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Subclasses supply an ordered list of lazy checks. Only the first failing check is reported, so
 * the list order sets which error a user sees.
 */
public abstract class DAPValidatorBase<T extends ConfigEntity> extends ConfigEntityValidator<T> {

    protected abstract List<Supplier<MessageData>> getValidations(ActionType action, T entity,
            ValidationContext context);

    private static Logger logger = LoggerFactory.getLogger(DAPValidatorBase.class);

    /**
     * Cached xml document
     */
    private Document cachedDoc = null;
    /**
     * Cached xml string
     */
    private String cachedXml = null;

    /**
     * Cached encoded string
     */
    private String cachedEncodedString = null;

    /**
     * Cached decoded string
     */
    private String cachedDecodedString = null;

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        return validate(action, entity, context);
    }

    /**
     * Returning null means a change to a related entity never triggers revalidation of this
     * entity.
     */
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * Validates the given entity by running all validators. Once one violation is found, no need to
     * proceed further to find the other voilations.
     *
     * @param action
     * @param entity
     * @param context
     * @return
     */
    private List<MessageData> validate(ActionType action, T entity, ValidationContext context) {
        return runValidations(getValidations(action, entity, context));
    }

    /**
     * Returns null rather than an empty list when every check passes. Callers must treat null as
     * "no errors".
     */
    private List<MessageData> runValidations(List<Supplier<MessageData>> validations) {
        List<MessageData> errors = new ArrayList<>();
        for (Supplier<MessageData> validation : validations) {
            MessageData error = validation.get();
            if (error != null) {
                errors.add(error);
                // Later suppliers are never invoked after a failure. They may assume the earlier
                // checks passed.
                break;
            }
        }
        return (!errors.isEmpty()) ? errors : null;
    }

    /**
     * Only one instance of the entity type may exist. CREATE is rejected whenever any instance is
     * already visible to the current user; UPDATE is not checked.
     */
    protected MessageData validateSingleEntity(ActionType action, T entity, ValidationContext context) {
        if (action == ActionType.CREATE) {
            Collection<T> existingEntities = getExistingEntites(entity, context);
            if (existingEntities != null && !existingEntities.isEmpty()) {
                return new MessageData("VAL.invalidAction", entity, new String[] { ActionType.CREATE.name() });
            }
        }
        return null;
    }

    private Collection<T> getExistingEntites(T entity, ValidationContext context) {
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName());
        return context.getAll((Class<T>) entity.getClass(), contextParam);
    }

    /**
     * Any parse failure, including a ParserConfigurationException path that leaves a stale
     * document, is mapped to one generic message. Empty or null input counts as valid.
     */
    protected MessageData validateWellFormedXml(T entity, String config) {
        if (!StringUtils.isEmpty(config)) {
            try {
                parseXml(config);
            } catch (Exception e) {
                return new MessageData("VAL.XmlConfigNotWellFormed", entity, new String[] {});
            }
        }
        return null;
    }

    protected MessageData validateBase64(T entity, String config) {
        if (StringUtils.isNotEmpty(config) && !Base64.isBase64(config)) {
            return new MessageData("VAL.XmlConfigNotBase64Encoded", entity, new String[] {});
        }
        return null;
    }

    /**
     * Parse given xml and return document
     *
     * @param xml
     * @return
     * @throws SAXException
     * @throws IOException
     */
    protected Document parseXml(String xml) throws SAXException, IOException {
        // If same document is being parsed, no need to parse again. Return
        // cached document
        if (cachedXml != null && cachedXml.equals(xml)) {
            // The document is shared between callers for the same string, so callers must not
            // modify it.
            return cachedDoc;
        }

        // create the document from the given xml
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // disable external entities to prevent XXE attack
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // External DTD and schema access are both blocked, so a document referring to them fails
        // to parse.
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        // This uses the platform default charset. Non-ASCII text may be read differently on hosts
        // with different defaults.
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // If parsing throws, cachedXml keeps the previous string, so the next call with that
            // earlier string still gets the earlier document.
            cachedDoc = db.parse(is);
            // Update cached xml to the given xml
            cachedXml = xml;
        } catch (ParserConfigurationException e) {
            logger.error("Error while creating Document builder factory", e);
        }

        return cachedDoc;
    }

    /**
     * Decode the given encoded xml and return the decoded string
     *
     * @param encoded
     * @return
     */
    protected String base64Decode(String encoded) {
        // No need to decode again, if same encode string exists. Return cached
        // decoded string
        if (cachedEncodedString != null && cachedEncodedString.equals(encoded)) {
            // This cache is per-instance and unsynchronized. With a shared bean, concurrent
            // validations can interleave these fields.
            return cachedDecodedString;
        }

        // create new decoded string for the given new encoded string.
        cachedEncodedString = encoded;
        // Empty or null input decodes to null, which callers treat as absent config. The bytes are
        // turned into a String with the default charset.
        cachedDecodedString = (StringUtils.isNotEmpty(encoded)) ? new String(Base64.decodeBase64(encoded)) : null;

        return cachedDecodedString;
    }

}
