package com.cisco.ngfw.onbox.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.xml.sax.SAXException;

/**
 * Parser for Spring application context XML files, collecting the entries produced by a
 * {@link FileFormatHandler}, such as {@link NgfwResourceFinderXmlEntry} values.
 */
public class ClassPathXmlContextParser<T> {

    private static Logger logger = LoggerFactory.getLogger(ClassPathXmlContextParser.class);

    private List<Resource> resourceList = new ArrayList<>();

    private FileFormatHandler<T> handler;

    private SAXParser parser;

    /**
     * The classpath*: prefix gathers matching files from every classpath root, jars included, not
     * just the first one found.
     */
    public static ClassPathXmlContextParser<NgfwResourceFinderXmlEntry> newParserWithDefaultResources()
            throws ParserConfigurationException, SAXException, IOException {
        ClassPathXmlContextParser<NgfwResourceFinderXmlEntry> contextParser =
                new ClassPathXmlContextParser<>(new ClassPathContextFileFormatHandler());
        contextParser.addResources("classpath*:META-INF/*-context.xml");
        return contextParser;
    }

    public ClassPathXmlContextParser(FileFormatHandler<T> handler)
            throws ParserConfigurationException, SAXException {
        this.handler = handler;
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // With DOCTYPE disallowed, the parser rejects any document that declares one, and external
        // general entities are not loaded.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parser = saxParserFactory.newSAXParser();
    }

    /**
     * Patterns are resolved at call time, so files that appear later are not picked up. Results
     * are appended to resources already added, and a resource added twice is parsed twice.
     */
    public void addResources(String... locationPatterns) throws IOException {
        List<Resource> contextResources = new ArrayList<>();
        PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver();
        for (String locationPattern : locationPatterns) {
            contextResources.addAll(Arrays.asList(patternResolver.getResources(locationPattern)));
        }
        resourceList.addAll(contextResources);
    }

    public void addResources(Resource... resources) {
        resourceList.addAll(Arrays.asList(resources));
    }

    /**
     * The handler is reset once per call, so results accumulate across all resources. Calling
     * parse again starts from scratch and reparses every resource.
     */
    public List<T> parse() throws IOException, SAXException {
        int totalResourceCount = 0;
        handler.reset();
        for (Resource resource : resourceList) {
            // Set before parsing so the handler can derive per-file values such as the project
            // name.
            handler.setFileName(resource.getFilename());
            // A malformed file throws SAXException and stops the remaining resources from being
            // parsed.
            parser.parse(resource.getInputStream(), handler);
            totalResourceCount = handler.get().size();
        }
        return handler.get();
    }
}
