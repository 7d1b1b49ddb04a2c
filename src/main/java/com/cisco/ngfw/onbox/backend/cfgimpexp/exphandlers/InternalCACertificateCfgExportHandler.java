package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.InternalCACertificate;

import org.springframework.stereotype.Component;

/**
 * Spring component that exports InternalCACertificate entities, inheriting the system-defined
 * filter of the certificate base handler.
 */
@Component
public class InternalCACertificateCfgExportHandler extends CertificateBaseCfgExportHandlerBase<InternalCACertificate> {

}
