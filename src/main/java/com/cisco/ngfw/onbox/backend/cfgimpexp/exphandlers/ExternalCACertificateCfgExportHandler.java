package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

/**
 * Spring component that exports ExternalCACertificate entities, inheriting the system-defined
 * filter of the certificate base handler.
 */
@Component
public class ExternalCACertificateCfgExportHandler extends CertificateBaseCfgExportHandlerBase<ExternalCACertificate> {

}
