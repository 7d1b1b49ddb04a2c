/*
 * Holds NAT rule attribute names as string constants, each equal to its own field name, for code
 * that refers to those attributes.
 */
package com.cisco.ngfw.onbox.backend.validators;

/**
 * Attributes names in the NAT rules.
 */
public class NatRuleFieldNames
{
    public static final String description = "description";
    public static final String patOptions = "patOptions";
    public static final String noProxyArp = "noProxyArp";
    public static final String routeLookup = "routeLookup";
    public static final String translatedSource = "translatedSource";

}
