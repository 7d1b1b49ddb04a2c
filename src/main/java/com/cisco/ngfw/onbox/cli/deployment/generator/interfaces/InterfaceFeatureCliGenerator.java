package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.List;

/**
 * Interface Feature CLI Generator interface.
 */
public interface InterfaceFeatureCliGenerator {
    /**
     * Generates delta CLI for specific interface feature.
     *
     * @param oldInterface        Old(Current) interface.
     * @param newInterface        New(Desired) interface
     * @param cliCommands         List of CLI commands
     * @param negativeCliCommands List of negative CLI commands
     */
    void generateDeltaCli(InterfaceBase oldInterface, InterfaceBase newInterface, List<String> cliCommands, List<String> negativeCliCommands);

    /**
     * Interface feature CLI's index.
     *
     * @return CLI index.
     */
    int featureCliIndex();

    /**
     * Interface feature CLI's index for negative CLI's.
     *
     * @return CLI index for negative CLI's.
     */
    int featureNoCliIndex();
}
