/*
 * Import handler for the data-interface HTTPS port record that gives it one fixed UUID during
 * configuration import, so the imported record lands on the same identifier the util class uses to
 * create and read it.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DataInterfaceHttpsPortCfgImportHandler
    extends SingletonFixedUuidImportHandlerBase<DataInterfaceHttpsPort>
{

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext,
                                        Class<? extends DataInterfaceHttpsPort> modelClass) {
        // The same literal appears in the util's default object and in its lookup, so all three
        // must change together.
        return "00000004-0000-0000-0000-000000000014";
    }
}
