package com.cisco.ngfw.onbox.constants;

/**
 * Holds patterns shared by network object validation; fields here are implicitly public, static
 * and final.
 */
public interface NetworkObjectValidationConstants {
    /**
     * (?=^.{1,127}$)                   # String length should be minimum of 1 and maximum of 127 characters
     * (^(                              # First standalone FQDN option
     * ((?!-)                           # Should not start with '-'
     * [a-zA-Z0-9\-]{1,127}             # Should have minimum of 1 and maximum of 127 characaters in lable A-Z, a-z, 0-9 or '-' special char
     * (?<!-))                          # Should not end with '-'
     * |                                # OR
     * ((?!-)                           # Second part should have a sub domain in CFQDN
     * [a-zA-Z0-9\-]{1,127}             # Should have minimum of 1 and maximum of 127 characaters in lable A-Z, a-z, 0-9 or '-' special char
     * (?<!-)\.)+                       # Atleast one sub CFQDN, does't need to have TLD
     * (?!-)                            # Should not start with '-'
     * [a-zA-Z0-9\-]{1,127}             # Last template string must not start with '-'
     * (?<!-)                           # Last template string must not end with '-'
     * )
     * $)                               # End of string
     */

    public static final String FQDN_REGEX = "(?=^.{1,127}$)(^(((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))|"
            + "((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-)\\.)+(?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))$)";
}
