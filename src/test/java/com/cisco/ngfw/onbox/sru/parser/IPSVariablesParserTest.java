package com.cisco.ngfw.onbox.sru.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPSVariablesParserTest {

    private static TCPPortObject port(String port) {
        TCPPortObject object = new TCPPortObject();
        object.setName("HTTP_PORTS-" + port);
        object.setPort(port);
        return object;
    }

    @Test
    void portMovedFromIncludeToExcludeIsWritten(@TempDir Path tmp) throws Exception {
        IPSVariablePortGroup group = new IPSVariablePortGroup();
        group.setName("HTTP_PORTS");
        group.getIncludedPorts().add(port("80"));
        group.getExcludedPorts().add(port("443"));
        IPSVariables stored = new IPSVariables();
        stored.getIntrusionVars().add(group);
        List<Object> updated = new ArrayList<>();
        IPSVariablesParser parser = new IPSVariablesParser();
        parser.configurationEntityService = (ConfigurationEntityService) Proxy.newProxyInstance(
                ConfigurationEntityService.class.getClassLoader(), new Class<?>[] {ConfigurationEntityService.class},
                (proxy, method, args) -> {
                    if ("getObjectByUuid".equals(method.getName())) {
                        return stored;
                    }
                    updated.add(args[1]);
                    return args[1];
                });
        Path file = Files.write(tmp.resolve("vars"), Collections.singletonList("'HTTP_PORTS' => '[!80,443]',"));

        parser.parseFile(file.toUri(), null);

        assertEquals(Arrays.asList(group, stored), updated);
    }
}
