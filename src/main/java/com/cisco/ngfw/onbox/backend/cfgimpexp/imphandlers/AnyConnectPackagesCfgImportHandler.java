package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring component that imports AnyConnectPackages through the singleton base class that does not
 * pin a fixed UUID. It uses a class-based scoped proxy and has no overrides.
 */
@Component
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class AnyConnectPackagesCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<AnyConnectPackages> {

}
