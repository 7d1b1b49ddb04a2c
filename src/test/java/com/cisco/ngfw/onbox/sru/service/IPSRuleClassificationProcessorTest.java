package com.cisco.ngfw.onbox.sru.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.onbox.sru.parser.PerlHashParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPSRuleClassificationProcessorTest {

    @Test
    void readsClassificationFromPackageFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("attempted-admin").toFile();
        // The file is a Perl hash. uuid and revision sit under 'object', and name, priority and
        // description sit under its 'data'. The extra 'other' key must not break the read.
        Files.write(file.toPath(), ("$VAR1 = {\n  'type' => 'RuleClassification',\n  'object' => {\n"
                + "    'uuid' => 'c1-uuid', 'revision' => '7', 'other' => 1,\n"
                + "    'data' => { 'name' => 'attempted-admin', 'priority' => 1,"
                + " 'description' => 'Attempted Administrator Privilege Gain' }\n  }\n};\n")
                .getBytes(StandardCharsets.UTF_8));
        PerlHashParser parser = new PerlHashParser();
        // The parser's mapper is a private field set by reflection, while the processor's parser
        // field is assigned directly.
        Field mapper = PerlHashParser.class.getDeclaredField("sruObjectMapper");
        mapper.setAccessible(true);
        mapper.set(parser, new SRUObjectMapper());
        IPSRuleClassificationProcessor processor = new IPSRuleClassificationProcessor();
        processor.perlHashParser = parser;

        // The ordinal comes from the argument, 12, and not from the file.
        IPSRuleClassification rc = processor.processFile(file.toURI(), 12);

        assertEquals("attempted-admin", rc.getName());
        // The unquoted 1 reads as an Integer, while the quoted revision '7' stays the text "7".
        assertEquals(Integer.valueOf(1), rc.getPriority());
        assertEquals("Attempted Administrator Privilege Gain", rc.getDescription());
        assertEquals("c1-uuid", rc.getUuid());
        assertEquals("7", rc.getRevision());
        assertEquals(Integer.valueOf(12), rc.getOrdinal());
    }
}
