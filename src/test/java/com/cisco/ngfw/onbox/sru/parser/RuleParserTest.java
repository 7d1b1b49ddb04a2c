/*
 * Checks that a rule with two pcre options gets the http_inspect preprocessor dependency. The
 * parser reads option definitions from a small rule_options.pm and rules from a one-rule file,
 * both written into a temporary directory.
 */
package com.cisco.ngfw.onbox.sru.parser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleParserTest {

    @Test
    void everyPcreOptionCountsForDependencies(@TempDir Path dir) throws Exception {
        Path options = dir.resolve("rule_options.pm");
        // The options file defines only msg, in the hash syntax the options reader parses.
        Files.write(options, "{ msg => { } }".getBytes(StandardCharsets.UTF_8));
        Path rules = dir.resolve("web.rules");
        // The first pcre carries the U flag and the second none, so http_inspect can only come
        // from the first. The rule must yield it even though another pcre follows.
        Files.write(rules, ("alert tcp any any -> any 80 (msg:\"two pcre\"; pcre:\"/admin/U\"; pcre:\"/x/\";"
                + " sid:1000; rev:1;)\n").getBytes(StandardCharsets.UTF_8));
        RuleParser parser = new RuleParser();
        // The collaborators are wired by hand: the options parser, its object mapper, and the
        // options file path, all set before parseFile.
        parser.ruleOptionsParser = new RuleOptionsParser();
        parser.ruleOptionsParser.sruObjectMapper = new SRUObjectMapper();
        parser.ruleOptionsParser.ruleOptionsFile = options.toString();

        Iterator<IntrusionRule> it = parser.parseFile(rules.toUri(), new HashMap<>(), SRUUpdateType.FRESH_INSTALL);
        // The file holds one rule, so one call to next reads it.
        IntrusionRule rule = it.next();

        assertTrue(rule.getPreProcessorDependencies().contains("http_inspect"));
    }
}
