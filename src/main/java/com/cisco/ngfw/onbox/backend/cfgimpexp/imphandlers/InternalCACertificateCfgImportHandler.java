package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.InternalCACertificate;

import org.springframework.stereotype.Component;

/**
 * Import Handler for InternalCACertificate
 *
 */

@Component
public class InternalCACertificateCfgImportHandler extends InternalCertificateBaseCfgImportHandler<InternalCACertificate> {
}
