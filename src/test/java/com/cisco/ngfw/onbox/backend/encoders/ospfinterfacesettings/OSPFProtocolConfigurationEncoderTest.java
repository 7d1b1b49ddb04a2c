/*
 * Checks that an OSPF interface whose lost-neighbor detection selects dead-interval, and which
 * carries only a hello interval, is read back with that hello interval. The test builds a
 * three-level SmartCLI tree by hand and has a SmartCLIReader read it from /ospfInterface. It then
 * hands the reader to an encoder assembled from the real mechanism encoders.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.ospf.AuthenticationBaseEncoder;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class OSPFProtocolConfigurationEncoderTest {

    /**
     * Builds one line holding a single enabled variable set with one variable. In the tree below,
     * each child's qualified path is its parent's path plus /0 and its own self qualifier, and the
     * level grows by one per step down.
     */
    private static Line line(int level, String selfQualifier, String path, String name, String value) {
        SmartCLIVariable variable = new SmartCLIVariable();
        variable.setName(name);
        variable.setValue(value);
        SmartCLIVariableSet set = new SmartCLIVariableSet();
        set.setQualifiedPath(path);
        set.setSelfId(0);
        set.setEnabled(true);
        // The lists are copied into ArrayList so they can be changed later, since singletonList is
        // fixed-size.
        set.setSmartCLIVariables(new ArrayList<>(Collections.singletonList(variable)));
        Line line = new Line();
        line.setLevel(level);
        line.setSelfQualifier(selfQualifier);
        line.setSmartCLIVariableSets(new ArrayList<>(Collections.singletonList(set)));
        return line;
    }

    @Test
    void aHelloIntervalAloneIsRead() {
        SmartCLI cli = new SmartCLI();
        // The lost-neighbor line selects dead-interval, and the hello interval of 5 is the only
        // value beneath it; no dead interval value is given.
        cli.setLines(Arrays.asList(
                line(0, "/ospfInterface", "/ospfInterface", "select-interface", "inside"),
                line(1, "/pseudoOspfLostNeighborDetection", "/ospfInterface/0/pseudoOspfLostNeighborDetection",
                        "detection-mechanism", "dead-interval"),
                line(2, "/ospfHelloInterval",
                        "/ospfInterface/0/pseudoOspfLostNeighborDetection/0/ospfHelloInterval", "value", "5")));
        SmartCLIReader reader = new SmartCLIReader(cli);
        reader.read("/ospfInterface");

        // No authentication lines are present, and the authentication encoder is built with null
        // for both of its arguments.
        OSPFProtocolConfigurationEncoder encoder = new OSPFProtocolConfigurationEncoder(
                new OSPFLostNeighborDetectionMechanismEncoder(new OSPFDeadIntervalMechanismEncoder(),
                        new OSPFHelloMultiplierMechanismEncoder()),
                new AuthenticationBaseEncoder(null, null));
        // The cast holds only if the dead-interval selection yields an OSPFDeadIntervalMechanism;
        // any other type throws ClassCastException and fails the test.
        OSPFDeadIntervalMechanism mechanism =
                (OSPFDeadIntervalMechanism) encoder.encode(reader).getLostNeighborDetectionMechanism();

        assertEquals(Integer.valueOf(5), mechanism.getHelloInterval());
    }
}
