/*
 * Stateless singleton that builds a control transaction body by wrapping the command as an empty
 * element.
 */
package com.cisco.smx.reporting.monitor.communication.template.ips;

import com.cisco.smx.reporting.monitor.communication.template.TemplateManager;

/**
 * Request bodies of the IPS control transactions: a plain request document naming the command.
 */
public class IPSTemplateManager implements TemplateManager {

    private static final IPSTemplateManager instance = new IPSTemplateManager();

    private IPSTemplateManager() {
    }

    public static IPSTemplateManager getInstance() {
        return instance;
    }

    @Override
    public String getTemplateFor(String command) {
        // The command goes in unescaped as the element name: getVersion yields
        // <request><getVersion/></request> after the XML declaration.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><" + command + "/></request>";
    }
}
