/*
 * Internal CA certificate that adds only its PKI_InternalCA type tag.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

@EOTypeInfo(eoType = "PKI_InternalCA")
public class InternalCACertificate extends InternalCertificateBase implements ExportToSqlite {
}
