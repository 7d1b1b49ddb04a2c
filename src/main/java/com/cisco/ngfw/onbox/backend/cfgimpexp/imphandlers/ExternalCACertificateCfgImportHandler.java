/*
 * Import handler for external CA certificates, adding nothing to the certificate base handler.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateCfgImportHandler extends CertificateBaseCfgImportHandler<ExternalCACertificate> {

}
