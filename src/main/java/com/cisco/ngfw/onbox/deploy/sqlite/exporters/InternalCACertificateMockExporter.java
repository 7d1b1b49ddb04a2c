/*
 * Variant of the internal CA exporter that fills every key-exchange entry with a fixed string
 * instead of generating RSA and EC keys, so its output is identical on each run. It carries no
 * @Component annotation.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.KEXGroup;

public class InternalCACertificateMockExporter extends InternalCACertificateExporter {
    @Override
    protected KEXGroup getKexGroupData() {
        KEXGroup kexGroup = new KEXGroup();
        kexGroup.setRsakex_512("mock_rsakex_512");
        kexGroup.setRsakex_1024("mock_rsakex_1024");
        kexGroup.setRsakex_2048("mock_rsakex_2048");
        kexGroup.setRsakex_4096("mock_rsakex_4096");
        kexGroup.setEckex_secp192r1("mock_eckex_secp192r1");
        kexGroup.setEckex_secp256r1("mock_eckex_secp256r1");
        kexGroup.setEckex_secp384r1("mock_eckex_secp384r1");
        kexGroup.setEckex_secp521r1("mock_eckex_secp521r1");
        return kexGroup;
    }
}
