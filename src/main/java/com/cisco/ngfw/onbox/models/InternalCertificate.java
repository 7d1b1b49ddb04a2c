/*
 * Internal certificate that adds only its PKI_InternalCert type tag.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

@EOTypeInfo(eoType = "PKI_InternalCert")
public class InternalCertificate extends InternalCertificateBase implements ExportToSqlite {
}
