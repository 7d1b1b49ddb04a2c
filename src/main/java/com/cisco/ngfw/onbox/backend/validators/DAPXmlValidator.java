package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DapAuthorizationAttributes;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Validate {@link DAPXml} configuration
 */
@Component
public class DAPXmlValidator extends DAPValidatorBase<DAPXml> {
    protected static final String DEFAULT_DAP_POLICY = "DfltAccessPolicy";
    protected static final String DAP_NAME_TAG = "dapName";
    protected static final String DAP_VALUE_TAG = "value";

    /**
     * This evaluates to "//dapName/value/text()". It selects the text of every value child of
     * every dapName element, anywhere in the document.
     */
    private static final String RECORD_NAMES_XPATH_EXPRESSION = "//" + DAP_NAME_TAG + "/" + DAP_VALUE_TAG + "/"
            + "" + "text()";

    private static Logger logger = LoggerFactory.getLogger(DAPXmlValidator.class);

    @Override
    protected List<Supplier<MessageData>> getValidations(ActionType action, DAPXml entity, ValidationContext context) {
        List<Supplier<MessageData>> validations = new ArrayList<Supplier<MessageData>>();

        // The order matters because only the first error is reported. Base64 is checked before
        // decoding, and the XML is checked well formed before record names are read from it.
        validations.add(() -> validateSingleEntity(action, entity, context));
        validations.add(() -> validateDuplicateRecords(entity));
        validations.add(() -> validateConfig(entity));
        validations.add(() -> validateBase64(entity, entity.getDapXmlConfig()));
        validations.add(() -> validateWellFormedXml(entity, base64Decode(entity.getDapXmlConfig())));
        // This step relies on the well-formed check above having passed. Its own parse failures
        // are only logged.
        validations.add(() -> validateActionMatchingRecords(entity));
        validations.add(() -> validatePriorityOfDefaultRecord(entity));
        validations.add(() -> validateBase64(entity, entity.getHostScanXmlConfig()));
        validations.add(() -> validateWellFormedXml(entity, base64Decode(entity.getHostScanXmlConfig())));
        return validations;
    }

    /**
     * Validate for duplicate DAP record names
     *
     * @param entity
     * @return
     */
    private MessageData validateDuplicateRecords(DAPXml entity) {
        Set<String> records = new HashSet<>();
        Set<String> duplicates = new HashSet<>();
        for (DapAuthorizationAttributes attr : entity.getAuthorizationAttributes()) {
            // A record name that appears three times is still listed once in the message.
            if (!records.add(attr.getDapRecordName())) {
                duplicates.add(attr.getDapRecordName());
            }
        }

        if (!duplicates.isEmpty()) {
            return new MessageData("VAL.DapXmlDuplicateRecords", new String[] { StringUtils.join(duplicates, ",") });
        }
        return null;
    }

    /**
     * Validates for empty config. Only the DfltAccessPolicy record is allowed to be
     * updated when DAP XML config is empty.
     *
     * @param entity
     * @return
     */
    private MessageData validateConfig(DAPXml entity) {
        // An empty DAP config is accepted only when the sole attribute record is the default
        // policy. Otherwise it is rejected.
        return StringUtils.isEmpty(entity.getDapXmlConfig())
                ? areUpdatingDefault(entity) ? null
                        : new MessageData("VAL.DapXmlMustContainDfltRecord", entity, new String[] {})
                : null;
    }

    /**
     * Validates the priority of default record. Priority is not needed for default record. So we
     * should not allow it.
     *
     * @param entity
     * @return
     */
    private MessageData validatePriorityOfDefaultRecord(DAPXml entity) {
        for (DapAuthorizationAttributes attr : entity.getAuthorizationAttributes()) {
            // Priority is rejected only on the record named exactly DfltAccessPolicy.
            if (DEFAULT_DAP_POLICY.equals(attr.getDapRecordName()) && attr.getPriority() != null) {
                return new MessageData("VAL.DapXmlDfltPriorityInvalid", entity, new String[] {});
            }
        }

        return null;
    }

    /**
     * Validates the DAP Xml Record names with the Record names configured in DAP Authorization
     * Attributes. XML should the config all records which are configured in the DAP Authorization
     * Attributes.
     *
     * @param entity
     * @return
     */
    private MessageData validateActionMatchingRecords(DAPXml entity) {
        // Only check when the DAP XML config is present.
        String config = entity.getDapXmlConfig();
        if (!StringUtils.isEmpty(config)) {
            try {
                Set<String> dapNamesInXml = getRecordNamesInXml(base64Decode(config));

                Set<String> dapNamesInAttriutes = getRecordNamesInAttributes(entity);

                // Only names missing from the XML are reported. Extra records in the XML that have
                // no attribute entry are allowed.
                dapNamesInAttriutes.removeAll(dapNamesInXml);

                if (!dapNamesInAttriutes.isEmpty()) {
                    return new MessageData("VAL.DapXmlMissingRecords",
                            new String[] { StringUtils.join(dapNamesInAttriutes, ",") });
                }
            } catch (Exception e) {
                // Ignore is fine as DAP XML Well Formed validation already throws error
                logger.error("Error while parsing xml", e);
            }
        }

        return null;
    }

    /**
     * Collect all record names in the given xml. Return Set of record names.
     *
     * @param config
     * @return
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     */
    private Set<String> getRecordNamesInXml(String config)
            throws SAXException, IOException, XPathExpressionException {

        Set<String> dapRecordNames = new HashSet<>();

        Document doc = parseXml(config);

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();

        // Based on the above XPATH expression, in the given xml, there will be only one value node
        // for each dapName node. But there can be multiple dapName node.
        XPathExpression expr = xpath.compile(RECORD_NAMES_XPATH_EXPRESSION);

        NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                // getTextContent is taken as is, without trimming. A name with surrounding
                // whitespace in the XML will not match the attribute name.
                dapRecordNames.add(nodes.item(i).getTextContent());
            }
        }

        return dapRecordNames;
    }

    /**
     * Collect all record names configured in DapAuthorizationAttributes
     *
     * @param entity
     * @return
     */
    private Set<String> getRecordNamesInAttributes(DAPXml entity) {
        return entity.getAuthorizationAttributes().stream()
                                                  .map(attr -> attr.getDapRecordName())
                                                  .filter(name -> !name.equals(DEFAULT_DAP_POLICY))
                                                  .collect(Collectors.toSet());
    }

    /**
     * Verifies if we are updating the default record. This is true only if updating
     * DfltAccessPolicy and DfltAccessPolicy is the only one Dap Authorization Attribute record
     * present.
     *
     * @param entity
     * @return
     */
    private boolean areUpdatingDefault(DAPXml entity) {
        Set<DapAuthorizationAttributes> attributes = entity.getAuthorizationAttributes();
        // Any set size other than one, including an empty set, returns false.
        if (1 == attributes.size()) {
            DapAuthorizationAttributes attribute = attributes.iterator().next();
            if (attribute.getDapRecordName().equals(DEFAULT_DAP_POLICY)) {
                return true;
            }
        }
        return false;
    }
}
