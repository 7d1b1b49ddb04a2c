/*
 * Turns the bean definitions in Spring context XML into resource finder entries while a SAX parser
 * streams through each file. startElement creates fresh maps whenever a bean whose class is
 * NgfwResourceFinder starts, then fills them from its constructor-arg, entry, property and
 * lookup-method elements. endElement, on the closing lookup-method tag, loads the named classes
 * and builds one entry from those maps. Entries build up in one list across every file parsed with
 * this handler until reset replaces that list, so get returns everything seen since the last
 * reset.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.NgfwResourceFinder;
import com.cisco.ngfw.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles Ngfw Defined paths to be used by {@link NgfwResourceFinder}.
 */
public class ClassPathContextFileFormatHandler<T extends IdEntity, U extends IdEntity, S extends ConfigEntity
        & ContainerObject> extends FileFormatHandler<NgfwResourceFinderXmlEntry<T, U, S>> {

    /**
     * Grows across every file parsed with this handler. Only reset starts a new list, and get
     * hands out this same list object.
     */
    private List<NgfwResourceFinderXmlEntry<T, U, S>> ngfwResourceFinderXmlEntryList = new ArrayList<>();

    /**
     * Entry under construction. It is reassigned at each closing lookup-method tag, after the
     * previous one has already been added to the list.
     */
    private NgfwResourceFinderXmlEntry<T, U, S> ngfwResourceFinderXmlEntry;

    /**
     * Keyed by path, entityType and containerType. It is recreated for each NgfwResourceFinder
     * bean, so a bean without containerType does not take the previous bean's value.
     */
    private Map<String, String> constructorMap;

    /**
     * Holds the key and value of each entry element seen since the current NgfwResourceFinder bean
     * started.
     */
    private Map<String, String> metaMap;

    /**
     * Stores only the four property names handled in startElement. Any other property name is
     * ignored.
     */
    private Map<String, String> propertiesMap;

    /**
     * Holds the lookupMethod and lookupBean of the most recent lookup-method element.
     */
    private Map<String, String> lookUpMap;

    private static Logger logger = LoggerFactory.getLogger(ClassPathContextFileFormatHandler.class);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // Matching is on qName, the prefixed name, so an element written with a namespace prefix
        // falls to default.
        switch (qName) {

            case "bean":
                // check if this is the bean of type NgfwResourceFinder
                String beanType = attributes.getValue("class");
                // Only a bean of exactly this class resets the per-bean maps. Beans of any other
                // class leave the maps untouched.
                if (StringUtils.equals(beanType, NgfwResourceFinder.class.getCanonicalName())) {
                    constructorMap = new HashMap<>();
                    metaMap = new TreeMap<>(); // use TreeMap to keep the meta entries sorted by key
                    propertiesMap = new HashMap<>();
                    lookUpMap = new HashMap<>();
                }
                break;
            case "constructor-arg":
                // creating an entry for constructor arguments
                String name = attributes.getValue("name");
                // A constructor-arg without a name attribute, such as one given only by index, is
                // skipped.
                if (name == null) {
                    break;
                }
                switch (name) {
                    case "path":
                        constructorMap.put("path", attributes.getValue("value"));
                        break;

                    case "entityType":
                        constructorMap.put("entityType", attributes.getValue("value"));
                        break;

                    case "containerType":
                        constructorMap.put("containerType", attributes.getValue("value"));
                        break;
                    default:
                }
                break;
            // A repeated key keeps the later value.
            case "entry":
                // creating entry for meta of entity
                metaMap.put(attributes.getValue("key"), attributes.getValue("value"));
                break;
            case "property":
                // creating entry for patterns like override, deprecated, response type
                String propertyValue = attributes.getValue("value");

                // Each property must carry a name attribute, since switching on a null string
                // throws NullPointerException.
                switch (attributes.getValue("name")) {
                    case "overridingPath":
                        propertiesMap.put("overridingPath", propertyValue);
                        break;
                    case "final":
                        propertiesMap.put("final", propertyValue);
                        break;
                    case "responseType":
                        propertiesMap.put("responseType", propertyValue);
                        break;
                    case "deprecated":
                        propertiesMap.put("deprecated", propertyValue);
                        break;
                    default:
                }
                break;
            // A later lookup-method element overwrites both keys. A missing name or bean attribute
            // stores null.
            case "lookup-method":
                // creating entry for look up methods
                lookUpMap.put("lookupMethod", attributes.getValue("name"));
                lookUpMap.put("lookupBean", attributes.getValue("bean"));
                break;
            default:
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Only the end of lookup-method builds an entry. A bean therefore yields an entry only if
        // it has one, and its constructor-arg, entry and property elements must come before that
        // closing tag.
        switch (qName) {
            case "lookup-method":
                Class<T> classType;
                // when lookup-method end encountered, create ngfwResourceFinderXml entry
                try {
                    // build the entry from the constructor arguments and meta
                    classType = (Class<T>) Class.forName(constructorMap.get("entityType"));

                    // With containerType present, the entry is built with the container class.
                    // Otherwise the entry has no container type.
                    if (constructorMap.containsKey("containerType")) {
                        Class<S> containerType =
                                (Class<S>) Class.forName(constructorMap.get("containerType"));
                        ngfwResourceFinderXmlEntry = new NgfwResourceFinderXmlEntry<>(
                                constructorMap.get("path"), classType, containerType, metaMap);

                    } else {
                        ngfwResourceFinderXmlEntry =
                                new NgfwResourceFinderXmlEntry<>(constructorMap.get("path"), classType, metaMap);
                    }

                    // set properties
                    Iterator<String> iterator = propertiesMap.keySet().iterator();
                    String key;
                    String value;
                    Class<U> responseType;
                    // HashMap iteration order is not fixed, but each key sets an independent
                    // field, so the order does not change the result.
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        value = propertiesMap.get(key);
                        switch (key) {
                            case "overridingPath":
                                ngfwResourceFinderXmlEntry.setOverridingPath(value);
                                break;

                            case "final":
                                // Only the exact string "true" sets the flag. "TRUE", "yes" or a
                                // missing value all give false.
                                ngfwResourceFinderXmlEntry.setFinal(StringUtils.equals(value, "true"));
                                break;

                            case "responseType":
                                // An unknown responseType class throws ClassNotFoundException,
                                // which drops the whole entry in the catch below.
                                responseType = (Class<U>) Class.forName(value);
                                ngfwResourceFinderXmlEntry.setResponseType(responseType);
                                break;

                            case "deprecated":
                                ngfwResourceFinderXmlEntry.setDeprecated(StringUtils.equals(value, "true"));
                                break;

                            default:
                                break;
                        }
                    }
                    ngfwResourceFinderXmlEntry.setLookupBean(lookUpMap.get("lookupBean"));
                    ngfwResourceFinderXmlEntry.setLookupMethod(lookUpMap.get("lookupMethod"));
                    ngfwResourceFinderXmlEntry.setResourceName(ResourceUtils.getResource(
                            ngfwResourceFinderXmlEntry.getPath()));
                    // The project name is the file name before the first "-context.xml"; for
                    // example, "policy-context.xml" gives "policy". Files without that suffix
                    // leave it unset.
                    int suffixIndex = this.getFileName().indexOf("-context.xml");
                    if (suffixIndex > -1) {
                        ngfwResourceFinderXmlEntry.setProjectName(this.getFileName().substring(0, suffixIndex));
                    }
                    ngfwResourceFinderXmlEntryList.add(ngfwResourceFinderXmlEntry);
                } catch (ClassNotFoundException e) {
                    // The entry is not added and is only logged. Parsing continues with the next
                    // element.
                    logger.error("Error while loading resource class", e);
                }
                break;
            default:
        }
    }

    @Override
    public List<NgfwResourceFinderXmlEntry<T, U, S>> get() {
        return ngfwResourceFinderXmlEntryList;
    }

    @Override
    public void reset() {
        // Replaces the list rather than clearing it, so a list returned earlier by get keeps its
        // contents.
        ngfwResourceFinderXmlEntryList = new ArrayList<>();
    }
}
