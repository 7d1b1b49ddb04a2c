/*
 * Pairs each distinguished-name field with two things built from the field name: a regex for
 * finding it in certificate text, and a "NAME=" prefix for DN strings.
 */
package com.cisco.ngfw.onbox.utils.security;

/**
 * Fields of a distinguished name, each with the pattern that finds it in a subject or issuer line
 * of the certificate text ("/C=US/ST=CA/CN=x" or "C = US, ST = CA, CN = x"). A match starts at the
 * field name after '/', or at the separating space.
 */
public enum DistinguishedNameFilter {
    COUNTRY("C"),
    STATE("ST"),
    CITY("L"),
    ORGANIZATION("O"),
    ORGANIZATION_UNIT("OU"),
    COMMON_NAME("CN");

    private final String regex;
    private final String certDNField;

    DistinguishedNameFilter(String fieldName) {
        // For CN this is "(?:(?<=/)| )CN ?=". In "/O=x/CN=y" it matches "CN=" without the slash;
        // in "O = x, CN = y" it matches " CN =" together with the space.
        this.regex = "(?:(?<=/)| )" + fieldName + " ?=";
        this.certDNField = fieldName + "=";
    }

    public String getRegex() {
        return regex;
    }

    /**
     * @return the field name with '=', as it starts an entry of a subject DN string ("CN=")
     */
    public String getCertDNField() {
        return certDNField;
    }
}
