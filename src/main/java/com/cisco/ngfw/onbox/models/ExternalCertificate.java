package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

/**
 * A virtual entity representing User-defined CA Certificates and keys
 *
 */
@EOTypeInfo(eoType = "PKI_ExternalCert")
public class ExternalCertificate extends CertificateBase implements ExportToSqlite {

}
