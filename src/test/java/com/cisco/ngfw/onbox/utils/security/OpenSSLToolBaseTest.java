package com.cisco.ngfw.onbox.utils.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The subject line printed by openssl is parsed into its parts.
 */
class OpenSSLToolBaseTest {

    @Test
    void subjectPartsHaveNoListBrackets(@TempDir Path tmp) throws Exception {
        OpenSSLToolBase tool = new OpenSSLToolBase() {
        };
        tool.temporaryLocation = tmp.toString();
        tool.processTaskHelper = new ProcessTaskHelper() {
            @Override
            public ProcessResponse executeWithTimeout(String[] cmd, long timeOut, boolean includeErrorStream) {
                ProcessResponse response = new ProcessResponse();
                response.setExitCode(0);
                response.setResult(Collections.singletonList("subject= /C=US/O=Example/CN=device.example"));
                return response;
            }
        };

        Map<String, String> subject = tool.getSubjectDetails("cert", "certificate text");

        assertEquals("US", subject.get(OpenSSLToolBase.COUNTRY));
        assertEquals("device.example", subject.get(OpenSSLToolBase.COMMON_NAME));
    }

    @Test
    void nameAndPassphraseWithSpacesStayOneArgument(@TempDir Path tmp) throws Exception {
        Path encryptedKey = tmp.resolve("encrypted.key");
        Process genrsa = new ProcessBuilder(OpenSSLToolBase.getOpenSSLBinaryPath(), "genrsa", "-aes128",
                "-passout", "pass:two words", "-out", encryptedKey.toString(), "1024").start();
        assertEquals(0, genrsa.waitFor());
        OpenSSLToolBase tool = new OpenSSLToolBase() {
        };
        tool.temporaryLocation = tmp.toString();
        tool.timeoutInMilliSec = 60000L;
        tool.processTaskHelper = new ProcessTaskHelper();

        String pem = tool.convertPrivateKeyIntoPEMFormat(new String(Files.readAllBytes(encryptedKey)), "my key",
                "two words");

        assertTrue(pem.contains("-----BEGIN PRIVATE KEY-----"));
    }
}
