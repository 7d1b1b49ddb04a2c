/*
 * SAX handler that collects threat-drop counts from an XML document, grouped by threat type and
 * keyed by rate interval. startElement records the current element kind and, for the basic-threat
 * element, its type and rate_interval attributes. characters then reads the text of a following
 * total element and files it under that type. endElement clears the element kind so text between
 * tags is ignored, and endDocument marks parsing finished for callers polling isParsingComplete.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HPMFWDataParserHandler extends DefaultHandler {

    /**
     * Constant of the most recently opened recognised element, or 0 after any end tag; characters
     * acts only while it equals the total constant.
     */
    private int curNode;
    /**
     * Type and rateInterval come from the last basic-threat element's attributes and persist until
     * the next one, so every later total element is attributed to them.
     */
    private String type;  
    private String  rateInterval;       
    /**
     * Raw text of the latest total per type; each new total of the same type overwrites it, and it
     * stays null if none was seen.
     */
    private String totalAclDropCount;
    private String totalScanningThreatCount;
    /**
     * Maps go from rate interval to count in ascending interval order; a repeated interval
     * replaces the earlier count. startDocument does not clear them, so a reused handler keeps
     * earlier entries.
     */
    TreeMap<Integer, Integer> aclDropMap = new TreeMap<Integer, Integer>();
    TreeMap<Integer, Integer> scanningThreatMap = new TreeMap<Integer, Integer>();
    TreeMap<Integer, Integer> inspDropMap = new TreeMap<Integer, Integer>();
    TreeMap<Integer, Integer> synAttackMap = new TreeMap<Integer, Integer>();

    private String totalinspectionDropCount;
    private String totalSynAttackCount;

    private boolean parsingComplete = false;

    private Class<HPMFWDataParserHandler> clazz = HPMFWDataParserHandler.class;

    private static Logger logger = LoggerFactory.getLogger(HPMFWDataParserHandler.class);

    public String getCurAclDropCount() {
        return totalAclDropCount;
    }

    public TreeMap<Integer, Integer> getScanningThreatMap() {
        return scanningThreatMap;
    }
    public TreeMap<Integer, Integer> getSynAttackMap() {
        return synAttackMap;
    }
    public String getCurScanningThreatCount() {
        return totalScanningThreatCount;
    }

    public TreeMap<Integer, Integer> getAclDropMap() {
        return aclDropMap;
    }
    public TreeMap<Integer, Integer> getInspDropMap() {
        return inspDropMap;
    }

    public boolean isParsingComplete() {
        return parsingComplete;
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // The four type checks are independent and case-insensitive; an unlisted type records
        // nothing.
        if (curNode == HPMFWDataParserConstants.total) {
            if(type !=null && type.equalsIgnoreCase("acl-drop")){
                totalAclDropCount = new String(ch, start, length);
                logger.debug(clazz.getName(), "acl-drop is the type Values : rateInterval = "+ rateInterval + " \t curAclDropCount = " +totalAclDropCount);
                if(rateInterval !=null){
                    // Both strings go through Integer.parseInt, so non-numeric or
                    // whitespace-padded text throws NumberFormatException out of the parse.
                    // Example: type "acl-drop", rate_interval "600", text "42" gives aclDropMap
                    // {600=42}.
                    aclDropMap.put(new Integer(Integer.parseInt(rateInterval)), new Integer(Integer.parseInt(totalAclDropCount)));
                }
            }
            if(type !=null && type.equalsIgnoreCase("scanning-threat")){
                totalScanningThreatCount = new String(ch, start, length);
                logger.debug(clazz.getName(), "scanningThrea is the type Values : rateInterval = "+ rateInterval + " \t curScanningThreatCount = " +totalScanningThreatCount);
                if(rateInterval !=null){
                    scanningThreatMap.put(new Integer(Integer.parseInt(rateInterval)), new Integer(Integer.parseInt(totalScanningThreatCount)));
                }
            }
            if(type !=null && type.equalsIgnoreCase("inspection-drop")){
                totalinspectionDropCount = new String(ch, start, length);
                if(rateInterval !=null){
                    inspDropMap.put(new Integer(Integer.parseInt(rateInterval)), new Integer(Integer.parseInt(totalinspectionDropCount)));
                }
            }
            if(type !=null && type.equalsIgnoreCase("syn-attack")){
                totalSynAttackCount = new String(ch, start, length);
                if(rateInterval !=null){
                    synAttackMap.put(new Integer(Integer.parseInt(rateInterval)), new Integer(Integer.parseInt(totalSynAttackCount)));
                }
            }

        }

    }
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        parsingComplete = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Resetting on every end tag keeps whitespace after a closing total tag from being parsed
        // as a count.
        curNode = 0;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        curNode = 0;
        // Clears the flag so isParsingComplete reads false until this document's endDocument.
        parsingComplete = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Elements are matched by the hash code of the qualified name against the constants, not
        // by string comparison.
        int _hash_ = qName.hashCode();
        if (_hash_ == HPMFWDataParserConstants.basicThreat) {
            curNode = HPMFWDataParserConstants.basicThreat;
            type = attributes.getValue("type");   
            // getValue gives null for a missing attribute; a null rateInterval still records the
            // total string but skips the map insert.
            rateInterval = attributes.getValue("rate_interval");   
        } else if (_hash_ == HPMFWDataParserConstants.total) {
            curNode = HPMFWDataParserConstants.total;
        } else if (_hash_ == HPMFWDataParserConstants.current) {
            // The current element is tracked, but characters ignores its text.
            curNode = HPMFWDataParserConstants.current;
        }
    }
}
