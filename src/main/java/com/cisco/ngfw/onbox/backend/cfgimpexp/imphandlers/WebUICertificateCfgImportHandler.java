/*
 * Spring-registered import handler for WebUICertificate that adds no code and relies entirely on
 * SingletonNonFixedUuidImportHandlerBase.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;

import org.springframework.stereotype.Component;

@Component
public class WebUICertificateCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<WebUICertificate> {
}
