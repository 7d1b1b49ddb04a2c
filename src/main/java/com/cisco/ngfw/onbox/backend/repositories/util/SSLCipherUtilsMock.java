/*
 * Replaces the command-running step of SSLCipherUtils with canned output. runLinaCommands ignores
 * the commands it is given and returns one SUCCESS response holding fixed text, and initialize
 * does nothing. Whatever the parent class does with command output therefore always sees the same
 * SSL settings and cipher list.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * SSLCipherUtils for mock mode.
 */
public class SSLCipherUtilsMock extends SSLCipherUtils {

    /**
     * The cliCommands list is not read, and nothing here throws TimeoutException. A fresh list is
     * built on every call, so a caller that modifies it affects no other call.
     */
    @Override
    protected List<LinaCommandResponse> runLinaCommands(List<String> cliCommands) throws TimeoutException {
        return getLinaResponseOfShowSSLInformationCommand();
    }

    /**
     * The empty body means the parent's initialize is not run.
     */
    @Override
    public void initialize() {
        // This method is no-op here.
    }

    /**
     * Builds a one-element list each time; the single response carries status SUCCESS and the
     * whole text as its response string.
     */
    private static List<LinaCommandResponse> getLinaResponseOfShowSSLInformationCommand() {
        List<LinaCommandResponse> linaCommandResponseList = new ArrayList<>();

        LinaCommandResponse linaResponse = new LinaCommandResponse();
        linaResponse.setStatus(LinaCommandResponse.LinaCommandStatus.SUCCESS);
        // The text has three sections, each a heading line ending in a colon followed by lines
        // indented by one space. In order they hold the settings without 3des support, the
        // settings with it, and a cipher table.
        StringBuilder sb = new StringBuilder();
        sb.append("Default setting without 3des or higher cipher support:\n");
        sb.append(" ssl server-version tlsv1\n");
        sb.append(" ssl client-version tlsv1\n");
        sb.append(" ssl cipher default low\n");
        sb.append(" ssl cipher tlsv1 low\n");
        sb.append(" ssl cipher tlsv1.1 low\n");
        sb.append(" ssl cipher tlsv1.2 low\n");
        sb.append(" ssl cipher dtlsv1 low\n");
        sb.append(" ssl dh-group group2\n");
        sb.append(" ssl ecdh-group group19\n");
        sb.append(" ssl certificate-authentication fca-timeout 2\n");
        // This section repeats the first section's settings, apart from the fca-timeout line.
        sb.append("Default setting with 3des or higher cipher support:\n");
        sb.append(" ssl server-version tlsv1\n");
        sb.append(" ssl client-version tlsv1\n");
        sb.append(" ssl cipher default low\n");
        sb.append(" ssl cipher tlsv1 low\n");
        sb.append(" ssl cipher tlsv1.1 low\n");
        sb.append(" ssl cipher tlsv1.2 low\n");
        sb.append(" ssl cipher dtlsv1 low\n");
        sb.append(" ssl dh-group group2\n");
        sb.append(" ssl ecdh-group group19\n");
        sb.append("Display all of the cipher capabilities:\n");
        // This header gives the field order for every row below: cipher name, bracketed list of
        // protocol versions, cipher level, FIPS compliance, then CC compliance, the last two
        // written either plainly or with a leading "not".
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
        // These last two rows are the only ones at the low level, and the only ones marked not
        // fips.
        sb.append(" DES-CBC3-SHA ([tlsv1, tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2], low, not fips, not cc)\n");
        sb.append(" DES-CBC-SHA ([tlsv1], low, not fips, not cc)\n");

        // The whole text goes into a single response.
        linaResponse.setResponse(sb.toString());
        linaCommandResponseList.add(linaResponse);

        return linaCommandResponseList;
    }

}
