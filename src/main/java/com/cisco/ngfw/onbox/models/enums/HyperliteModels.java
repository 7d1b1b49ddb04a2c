package com.cisco.ngfw.onbox.models.enums;

/**
 * Gives each supported hardware model constant a fixed display label, read through getLabel.
 */
public enum HyperliteModels {

    ISA3000_4C("Cisco ISA-3000-4C-X Threat Defense"),
    ISA3000_2C2F("Cisco ISA-3000-2C2F-X Threat Defense"),
    SAD4T0S("Cisco 1783-SAD4T0S-X Threat Defense"),
    SAD2T2S("Cisco 1783-SAD2T2S-X Threat Defense");

    private final String label;
    
    /**
     * There is no lookup from a label back to a constant, so callers compare labels themselves.
     */
    HyperliteModels(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
