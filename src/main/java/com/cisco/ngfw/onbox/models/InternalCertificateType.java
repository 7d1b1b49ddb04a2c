/*
 * The certificate kinds held in InternalCertificateBase's transient certType field.
 */
package com.cisco.ngfw.onbox.models;

public enum InternalCertificateType {
    UPLOAD,
    SELFSIGNED;
}
