package com.cisco.ngfw.onbox.backend.decoders.routemap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.cli.smartcli.TemplateUtil;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class RouteMapEntryDecoderTest {

    @Test
    void aLocalRouteTypeIsWrittenToTheMatchLine() throws Exception {
        SmartCLI smartCli;
        try (InputStream in = getClass().getResourceAsStream("/com/cisco/ngfw/onbox/cli/templates/route-map.json")) {
            smartCli = ObjectMapperFactory.getInstance().readValue(in, SmartCLI.class);
        }
        RouteMapEntry entry = new RouteMapEntry();
        entry.setRouteTypeLocal(true);
        new RouteMapEntryDecoder().decode(entry, new SmartCLIWriter(smartCli));
        Line line = TemplateUtil.lineMap(smartCli).get("/routeMapMatchRouteType");
        assertEquals("local", TemplateUtil.value("route-type",
                line.getSmartCLIVariableSets().get(line.getSmartCLIVariableSets().size() - 1)));
    }
}
