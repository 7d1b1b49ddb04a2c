/*
 * Per-command parser contract: the object's poll key and command id locate the cached response,
 * and a failure is reported as an HPMException.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.reporting.monitor.common.HPMException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Parses the cached response of one polled command into attributes keyed by inventory key.
 * The inventory names the parser class of each command.
 */
public interface HPMDataParserIf {

    HashMap<String, Serializable> parse(HPMDataCollectionObj dataCollectionObj) throws HPMException;
}
