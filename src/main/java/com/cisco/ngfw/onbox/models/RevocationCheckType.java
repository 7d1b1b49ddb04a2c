/*
 * Lists certificate revocation check modes; toString returns a lowercase keyword, and the two
 * combined modes give both keywords in their order, separated by a space.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Revocation Types
 */
public enum RevocationCheckType
{
    CRL("crl"),
    OCSP("ocsp"),
    CRL_OCSP("crl ocsp"),
    OCSP_CRL("ocsp crl"),
    NONE("none");

    private String revocationCheckType;

    RevocationCheckType(String revocationCheckType)
    {
        this.revocationCheckType = revocationCheckType;
    }

    @Override
    public String toString()
    {
        return revocationCheckType;
    }
}
