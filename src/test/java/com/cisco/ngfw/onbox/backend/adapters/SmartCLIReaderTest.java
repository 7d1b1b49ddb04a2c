package com.cisco.ngfw.onbox.backend.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SmartCLIReaderTest {

    private static SmartCLIVariableSet set(String path, String value) {
        SmartCLIVariable variable = new SmartCLIVariable();
        variable.setName("v");
        variable.setValue(value);
        SmartCLIVariableSet set = new SmartCLIVariableSet();
        set.setQualifiedPath(path);
        set.setSelfId(0);
        set.setEnabled(true);
        set.setSmartCLIVariables(new ArrayList<>(Collections.singletonList(variable)));
        return set;
    }

    private static Line line(int level, String selfQualifier, SmartCLIVariableSet... sets) {
        Line line = new Line();
        line.setLevel(level);
        line.setSelfQualifier(selfQualifier);
        line.setSmartCLIVariableSets(new ArrayList<>(Arrays.asList(sets)));
        return line;
    }

    /**
     * Two parent instances, each with its own child and grandchild: after the parent moves on,
     * the child and the grandchild read the values of the second instance.
     */
    @Test
    void nestedValuesFollowTheCurrentParent() {
        SmartCLIVariableSet p1 = set("/p", "p0");
        p1.setSelfId(1);
        SmartCLI cli = new SmartCLI();
        List<Line> lines = Arrays.asList(
                line(0, "/p", set("/p", "p0"), p1),
                line(1, "/c", set("/p/0/c", "a"), set("/p/1/c", "b")),
                line(2, "/g", set("/p/0/c/0/g", "x"), set("/p/1/c/0/g", "y")));
        cli.setLines(lines);
        SmartCLIReader reader = new SmartCLIReader(cli);

        reader.read("/p");
        reader.read("/c");
        assertEquals("a", reader.peekValue("/c", "v"));
        assertEquals("x", reader.peekValue("/g", "v"));

        reader.read("/p");
        assertEquals("b", reader.peekValue("/c", "v"));
        assertEquals("y", reader.peekValue("/g", "v"));
    }
}
