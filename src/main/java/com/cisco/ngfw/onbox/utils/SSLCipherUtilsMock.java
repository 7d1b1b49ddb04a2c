/*
 * Substitutes a fixed response for the device command execution of SSLCipherUtils, so that the
 * parent's handling of command output always runs on the same SSL settings and cipher capability
 * text. runLinaCommands ignores the commands passed in and returns the text built by
 * getLinaResponseOfShowSSLInformationCommand. initialize only registers this object as a smart
 * agent listener, and the registration callbacks here do nothing.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;

import java.util.ArrayList;
import java.util.List;

public class SSLCipherUtilsMock extends SSLCipherUtils
{
    @Override
    protected List<LinaCommandResponse> runLinaCommands(final List<String> cliCommands)
    {
    	return getLinaResponseOfShowSSLInformationCommand();
    }

	@Override
	public void initialize() {
		// Registering with smartAgentManager is the only setup done here; 100 is passed through as
		// given.
		smartAgentManager.addListener(100, this);
	}
	
    private static List<LinaCommandResponse> getLinaResponseOfShowSSLInformationCommand()
	    {
        List<LinaCommandResponse> linaCommandResponseList = new ArrayList<>();
        LinaCommandResponse linaResponse = new LinaCommandResponse();
        linaResponse.setStatus(LinaCommandResponse.LinaCommandStatus.SUCCESS);
        StringBuilder sb = new StringBuilder();
        sb.append("Default setting without 3des or higher cipher support:\n");
        sb.append(" ssl server-version tlsv1 dtlsv1\n");
        sb.append(" ssl client-version tlsv1\n");
        sb.append(" ssl cipher default low\n");
        sb.append(" ssl cipher tlsv1 low\n");
        sb.append(" ssl cipher tlsv1.1 low\n");
        sb.append(" ssl cipher tlsv1.2 low\n");
        sb.append(" ssl cipher dtlsv1 low\n");
        sb.append(" ssl cipher dtlsv1.2 low\n");
        sb.append(" ssl dh-group group2\n");
        sb.append(" ssl ecdh-group group19\n");
        sb.append(" ssl certificate-authentication fca-timeout 2\n");

        sb.append("Default setting with 3des or higher cipher support:\n");
        sb.append(" ssl server-version tlsv1 dtlsv1\n");
        sb.append(" ssl client-version tlsv1\n");
        sb.append(" ssl cipher default medium\n");
        sb.append(" ssl cipher tlsv1 medium\n");
        sb.append(" ssl cipher tlsv1.1 medium\n");
        sb.append(" ssl cipher tlsv1.2 medium\n");
        sb.append(" ssl cipher dtlsv1 medium\n");
        sb.append(" ssl cipher dtlsv1.2 medium\n");
        sb.append(" ssl dh-group group2\n");
        sb.append(" ssl ecdh-group group19\n");

        // Each row after the header line follows the header's layout, for example "AES128-SHA
        // ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], medium, fips, not cc)": the cipher name,
        // the bracketed list of versions, the level, then FIPS and CC compliance.
        sb.append("Display all of the cipher capabilities:\n");
        sb.append(" CIPHER([VERSIONS], CIPHER_LEVEL, FIPS_COMPLIANCE, CC_COMPLIANCE)\n");
        sb.append(" ECDHE-ECDSA-AES256-GCM-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, cc)\n");
        sb.append(" ECDHE-RSA-AES256-GCM-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, cc)\n");
        sb.append(" DHE-RSA-AES256-GCM-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, not cc)\n");
        sb.append(" AES256-GCM-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, not cc)\n");
        sb.append(" ECDHE-ECDSA-AES256-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, cc)\n");
        sb.append(" ECDHE-RSA-AES256-SHA384 ([tlsv1.2, dtlsv1.2], high, fips, not cc)\n");
        sb.append(" DHE-RSA-AES256-SHA256 ([tlsv1.2, dtlsv1.2], high, fips, cc)\n");
        sb.append(" AES256-SHA256 ([tlsv1.2, dtlsv1.2], high, fips, cc)\n");
        sb.append(" ECDHE-ECDSA-AES128-GCM-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" ECDHE-RSA-AES128-GCM-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" DHE-RSA-AES128-GCM-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, not cc)\n");
        sb.append(" AES128-GCM-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, not cc)\n");
        sb.append(" ECDHE-ECDSA-AES128-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" ECDHE-RSA-AES128-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc))\n");
        sb.append(" DHE-RSA-AES128-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" AES128-SHA256 ([tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" DHE-RSA-AES256-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" AES256-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], medium, fips, not cc)\n");
        sb.append(" DHE-RSA-AES128-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], medium, fips, cc)\n");
        sb.append(" AES128-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], medium, fips, not cc)\n");
        sb.append(" DES-CBC3-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], low, not fips, not cc)\n");
        sb.append(" DES-CBC-SHA ([tlsv1], low, not fips, not cc)\n");

        // All three sections go into the single response object, so a caller sees one response
        // holding all of the text.
        linaResponse.setResponse(sb.toString());
        linaCommandResponseList.add(linaResponse);

        return linaCommandResponseList;
	    }

	@Override
	public void onDeregistrationSuccess(SmartAgentDelegate smartAgent) {
	}

	@Override
	public void onDeregistrationFail(SmartAgentDelegate smartAgent, String errorMsg) {
		
	}

	@Override
	public void onRegistrationSuccess(SmartAgentDelegate smartAgent) {
	}

}
