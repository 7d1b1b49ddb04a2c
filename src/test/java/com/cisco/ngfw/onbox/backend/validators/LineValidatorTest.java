/*
 * Builds a SmartCLI tree by hand and runs LineValidator on it to check how branch lines are tied
 * to the instances of their parent line. A pseudo line with eleven variable sets branches on the
 * enum variable kind. Lines la and lb are branches a and b, each with one enabled set whose
 * qualified path names a single pseudo instance.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LineValidatorTest {

    /**
     * Makes a variable set at the given path and instance id. When kind is non-null, the set
     * carries one required-free enum variable named kind, allowed a or b, with that value; this is
     * the variable the pseudo line branches on.
     */
    private static SmartCLIVariableSet set(String path, int selfId, boolean enabled, String kind) {
        SmartCLIVariableSet set = new SmartCLIVariableSet();
        set.setQualifiedPath(path);
        set.setSelfId(selfId);
        set.setEnabled(enabled);
        set.setSmartCLIVariables(new ArrayList<>());
        if (kind != null) {
            SmartCLIVariable variable = new SmartCLIVariable();
            variable.setName("kind");
            variable.setVariableType(VariableType.ENUM);
            variable.setAllowedEnumValues(Arrays.asList("a", "b"));
            variable.setValue(kind);
            set.getSmartCLIVariables().add(variable);
        }
        return set;
    }

    /**
     * Makes a line at a nesting level with its parent and own qualifiers and its variable sets.
     */
    private static Line line(int level, String parentQualifier, String selfQualifier, List<SmartCLIVariableSet> sets) {
        Line line = new Line();
        line.setLevel(level);
        line.setParentQualifier(parentQualifier);
        line.setSelfQualifier(selfQualifier);
        line.setSmartCLIVariableSets(sets);
        return line;
    }

    /**
     * A branching line with eleven instances: instance 1 picks branch "a" and instance 10 picks
     * branch "b", each with its own enabled dependent. Instance 10's dependent is not one of
     * instance 1's, so the entity is valid.
     */
    @Test
    void branchDependentsOfInstanceTenDoNotCountForInstanceOne() {
        List<SmartCLIVariableSet> pseudoSets = new ArrayList<>();
        // Ids 0 to 10 give eleven instances. Only 1 and 10 are enabled; instance 10 picks b and
        // every other instance picks a.
        for (int i = 0; i <= 10; i++) {
            pseudoSets.add(set("/acl/0/pseudo", i, i == 1 || i == 10, i == 10 ? "b" : "a"));
        }
        Line pseudo = line(1, "/acl", "/pseudo", pseudoSets);
        pseudo.setBranchOn("kind");
        // Dependent of instance 1, under branch a, which matches instance 1's kind value.
        Line lineA = line(2, "/pseudo", "/la", Collections.singletonList(set("/acl/0/pseudo/1/la", 0, true, null)));
        lineA.setBranchOf(Collections.singletonList("/pseudo/a"));
        // Dependent of instance 10, under branch b. Its path /acl/0/pseudo/10/lb starts with the
        // text /acl/0/pseudo/1, so the validator has to tell instance 10 from instance 1 by the
        // whole id.
        Line lineB = line(2, "/pseudo", "/lb", Collections.singletonList(set("/acl/0/pseudo/10/lb", 0, true, null)));
        lineB.setBranchOf(Collections.singletonList("/pseudo/b"));
        SmartCLI cli = new SmartCLI();
        // A root line /acl at level 0 with one enabled set, then the pseudo line and its two
        // branches.
        cli.setLines(Arrays.asList(
                line(0, "", "/acl", Collections.singletonList(set("/acl", 0, true, null))), pseudo, lineA, lineB));

        // The same SmartCLI is passed as both arguments; the validator's second constructor
        // argument is null.
        List<String> violations = new LineValidator(new SmartCLIVariableValidator(), null).validate(cli, cli)
                .stream().map(MessageData::getMessageTemplate).collect(Collectors.toList());
        // No violations are expected, because lb's set is counted only under instance 10.
        assertEquals(Collections.emptyList(), violations);
    }
}
