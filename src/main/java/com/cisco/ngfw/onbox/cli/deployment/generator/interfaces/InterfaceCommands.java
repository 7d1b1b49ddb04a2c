/*
 * Gathers the CLI output for one interface into eleven separate insertion-ordered lists, splitting
 * whole CliCommand objects from plain sub-command strings and each positive group from its
 * negative counterpart. Callers fill the lists through the add methods and later read them back
 * through the getters; nothing is sorted, deduplicated or validated along the way.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;

import java.util.ArrayList;
import java.util.List;

class InterfaceCommands {
    /**
     * Holds complete CliCommand objects, unlike the general, static IP, DHCP and PPPoE sub-command
     * lists, which hold raw strings.
     */
    private final List<CliCommand> ordinaryCommands = new ArrayList<>();
    private final List<String> generalSubCommands = new ArrayList<>();
    private final List<String> negativeGeneralSubCommands = new ArrayList<>();
    private final List<String> staticIpSubCommands = new ArrayList<>();
    private final List<String> negativeStaticIpSubCommands = new ArrayList<>();
    private final List<String> dhcpSubCommands = new ArrayList<>();
    private final List<String> negativeDhcpSubCommands = new ArrayList<>();
    /**
     * PPPoE VPDN entries are CliCommand objects like the ordinary ones, but they are kept apart
     * from them and from their own negated list.
     */
    private final List<CliCommand> pppoeVpdnCommands = new ArrayList<>();
    private final List<CliCommand> negatePppoeVpdnCommands = new ArrayList<>();
    private final List<String> pppoeSubCommands = new ArrayList<>();
    private final List<String> negatePppoeSubCommands = new ArrayList<>();

    /**
     * Appends without checks, so a duplicate or null command is stored as given.
     */
    void addOrdinaryCommand(CliCommand cliCommand) {
        ordinaryCommands.add(cliCommand);
    }

    /**
     * Appends the whole list after any existing entries in its given order; a null argument makes
     * ArrayList.addAll throw NullPointerException.
     */
    void addOrdinaryCommands(List<CliCommand> cliCommands) {
        ordinaryCommands.addAll(cliCommands);
    }

    void addGeneralSubCommand(String cliCommand) {
        generalSubCommands.add(cliCommand);
    }

    void addNegativeGeneralSubCommand(String cliCommand) {
        negativeGeneralSubCommands.add(cliCommand);
    }

    void addStaticIpSubCommand(String cliCommand) {
        staticIpSubCommands.add(cliCommand);
    }

    void addNegativeStaticIpSubCommand(String cliCommand) {
        negativeStaticIpSubCommands.add(cliCommand);
    }

    void addDhcpSubCommand(String cliCommand) {
        dhcpSubCommands.add(cliCommand);
    }

    void addNegativeDhcpSubCommand(String cliCommand) {
        negativeDhcpSubCommands.add(cliCommand);
    }

    void addPppoeVpdnCommand(CliCommand cliCommand) {
        pppoeVpdnCommands.add(cliCommand);
    }

    void addPppoeVpdnCommands(List<CliCommand> cliCommands) {
        pppoeVpdnCommands.addAll(cliCommands);
    }

    void addNegatePppoeVpdnCommand(CliCommand cliCommand) {
        negatePppoeVpdnCommands.add(cliCommand);
    }

    void addNegatePppoeVpdnCommands(List<CliCommand> cliCommands) {
        negatePppoeVpdnCommands.addAll(cliCommands);
    }

    /**
     * Despite the plural name, this adds a single string.
     */
    void addPppoeSubCommands(String cliCommand) {
        pppoeSubCommands.add(cliCommand);
    }

    void addNegatePppoeSubCommands(String cliCommand) {
        negatePppoeSubCommands.add(cliCommand);
    }

    /**
     * Returns the backing list itself rather than a copy, so whatever the caller changes also
     * changes this collector; the other getters behave the same way.
     */
    List<CliCommand> getOrdinaryCommands() {
        return ordinaryCommands;
    }

    List<String> getGeneralSubCommands() {
        return generalSubCommands;
    }

    List<String> getNegativeGeneralSubCommands() {
        return negativeGeneralSubCommands;
    }

    List<String> getStaticIpSubCommands() {
        return staticIpSubCommands;
    }

    List<String> getNegativeStaticIpSubCommands() {
        return negativeStaticIpSubCommands;
    }

    List<String> getDhcpSubCommands() {
        return dhcpSubCommands;
    }

    List<String> getNegativeDhcpSubCommands() {
        return negativeDhcpSubCommands;
    }

    List<CliCommand> getPppoeVpdnCommands() {
        return pppoeVpdnCommands;
    }

    List<CliCommand> getNegatePppoeVpdnCommands() {
        return negatePppoeVpdnCommands;
    }

    List<String> getPppoeSubCommands() {
        return pppoeSubCommands;
    }

    List<String> getNegatePppoeSubCommands() {
        return negatePppoeSubCommands;
    }
}
