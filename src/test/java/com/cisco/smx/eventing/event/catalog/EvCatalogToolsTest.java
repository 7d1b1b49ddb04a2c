/*
 * Runs the catalog tools through their main methods and checks fragments of their output: the C
 * header and source generator, the Java constants generator, and the XML marshalling sample. It
 * also checks the integer mapping of the connection direction field, the packing of a type and id
 * into one long, and event names from the HPM event type catalog.
 */
package com.cisco.smx.eventing.event.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.HPMEventPopulator;
import com.cisco.smx.eventing.event.catalog.xml.GenerateEvFieldConstants;
import com.cisco.smx.eventing.event.catalog.xml.XMLEvCatalog;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event catalog tools run on the shipped catalog files.
 */
class EvCatalogToolsTest {

    @TempDir
    Path dir;

    @Test
    void codeGeneratorWritesFieldTable() throws Exception {
        File h = dir.resolve("ev_fields.h").toFile();
        File c = dir.resolve("ev_fields.c").toFile();
        // The paths are passed as arguments, header first and then source, and both files are
        // written to the temporary directory.
        EvCatalogCodeGenerator.main(new String[] { h.getPath(), c.getPath() });
        assertTrue(Files.readString(h.toPath()).contains("EV_FIELD_FLOW_SRCIP = "));
        // The expected row pairs field id 21 with its type, upper-case name and catalog name. The
        // constants test expects the same id for Flow_SrcIp.
        assertTrue(Files.readString(c.toPath()).contains("{21, EV_TYPE_IP_ADDRESS, \"FLOW_SRCIP\", \"Flow_SrcIp\"}"));
    }

    @Test
    void fieldConstantsFromCatalog() throws Exception {
        File out = dir.resolve("EvFieldCatalogConsts.java").toFile();
        GenerateEvFieldConstants.main(new String[] { out.getPath() });
        assertTrue(Files.readString(out.toPath()).contains("public final static int Flow_SrcIp = 21;"));
    }

    @Test
    void sampleCatalogMarshals() throws Exception {
        // XMLEvCatalog.main prints to standard output, so the output is captured in a buffer. The
        // original stream is restored in finally even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            XMLEvCatalog.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(buf.toString().contains("<EvField id=\"100\" name=\"TestField1\" type=\"BYTE\""));
    }

    @Test
    void intMapperUsesSyslogSpecificValues() {
        assertEquals(Integer.valueOf(3), EvFieldsIntMapper.mapStringToInt(EvFieldCatalogConsts.Flow_ConnDirection, "EGRESS"));
        // Value 2 reads as Ingress under 100 but has no name under 300, while 1 under 300 reads as
        // Outbound. The result therefore depends on both arguments, not on the value alone.
        assertEquals("Ingress", EvFieldsIntMapper.mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, 100, 2));
        assertEquals("Outbound", EvFieldsIntMapper.mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, 300, 1));
        assertNull(EvFieldsIntMapper.mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, 300, 2));
    }

    @Test
    void typeIdKeepsTypeAndId() {
        long typeId = EvTypeIdUtils.getEvTypeId(EvType.HPM_EVENT, 100);
        // The packed value is pinned exactly, and both the type and the id must come back out of
        // it unchanged.
        assertEquals(90194313316L, typeId);
        assertEquals(EvType.HPM_EVENT, EvTypeIdUtils.getType(typeId));
        assertEquals(100, EvTypeIdUtils.getId(typeId));
    }

    @Test
    void hpmCatalogNamesEvents() throws Exception {
        XMLEventTypeCatalog cat = new HPMEventPopulator("catalog/HPMEventTypeCatalog.xml").getHPMEventCatalog();
        assertEquals("HPM", cat.getName());
        assertEquals("Device Health Changed", cat.getFalconEventName(1L));
        // no display name: the type name in words
        assertEquals("Firewall Health", cat.getFalconEventName(2L));
    }
}
