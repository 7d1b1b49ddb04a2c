package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlexConfigObjectUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlexConfigObjectUtil.class);

    private NgfwTemplate template;

    @Autowired
    public FlexConfigObjectUtil(NgfwTemplate template) {
        this.template = template;
    }

    /**
     * Finds the flex config objects whose lines or negate lines still reference the name
     * of the given interface directly.
     * This will not check if the user gave a variable reference like $(diagnostic)
     *
     * @param interfaceBase the interface whose name is searched for
     * @return List of flex config objects that reference the given interface name, empty if none
     */
    public List<FlexConfigObject> findEntitiesWithDiagnosticReference(InterfaceBase interfaceBase) {

        // Only consider objects that have no incoming PREDECESSOR edge and no outgoing
        // PREDECESSOR edge with action 'DEL'
        String query = buildQuery(interfaceBase.getName());

        // The pattern goes in as a query parameter rather than into the query text, so the
        // interface name is never parsed as Cypher.
        Result result = template.query(query, Collections.singletonMap("pattern", buildPattern(interfaceBase.getName())));

        // A null result and an empty result both end in an empty list, so callers never receive
        // null.
        if (null != result && result.iterator().hasNext()) {
            List<FlexConfigObject> flexConfigObjs = new ArrayList<>();
            for (Map<String, Object> row : result) {
                // Each row holds the node under the key "n", matching the RETURN alias in the
                // query; renaming one means renaming the other.
                FlexConfigObject flexConfigObject = (FlexConfigObject) row.get("n");
                flexConfigObjs.add(flexConfigObject);
            }
            LOGGER.info("Found {} flex config objects referencing interface without a variable", flexConfigObjs.size());
            return flexConfigObjs;
        } else {
            LOGGER.info("No Flex Config object containing interface name {} found in database.", interfaceBase.getName());
        }
        return Collections.emptyList();
    }

  // For Example, GigabitEthernet0/1 will not match for GigabitEthernet0/10 or GigabitEthernet0/11 but
  // will match GigabitEthernet0/1 at the end of the line or followed by whitespace. This is done by
  // matching regex in the beginning and end with whitespace char (\s), | char or beginning of the line (^) and
  // end of the line ($). Lines starting with '!' are skipped. Since neo4j regex is based on java regex,
  // the pattern is built in java and passed to the query as the parameter 'pattern'.
    private String buildQuery(String interfaceName) {
        // DISTINCT keeps an object that matches in both lines and negateLines from being returned
        // twice.
        return "MATCH (n:FlexConfigObject) WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))" +
                " AND (" +
                "(any (line IN n.lines WHERE line =~ $pattern))" +
                " OR (any (negateline IN n.negateLines WHERE negateline =~ $pattern))" +
                " )" +
                " WITH DISTINCT n " +
                " RETURN n";
    }

    private String buildPattern(String interfaceName) {
        // Both lookarounds exclude the listed chars from their negated class, so the name must be
        // preceded by start, whitespace or '|' and followed by end, whitespace or '|';
        // Pattern.quote keeps '/' and '.' in the name literal.
        return "^(?!!).*(?<![^\\s\\|$])" + Pattern.quote(interfaceName) + "(?![^\\s\\|^]).*";
    }
}
