package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.InternalCertificate;

import org.springframework.stereotype.Component;

/**
 * Import Handler for InternalCertificate
 *
 */

@Component
public class InternalCertificateCfgImportHandler extends InternalCertificateBaseCfgImportHandler<InternalCertificate> {
}
