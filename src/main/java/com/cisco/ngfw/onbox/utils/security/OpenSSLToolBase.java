/*
 * Wraps the openssl command-line tool to convert certificates and RSA private keys to PEM, read
 * key moduli, parse certificate subject and issuer names, and bundle a certificate and key into a
 * base64-encoded PKCS#12 file. Most operations write the caller's key text to files under
 * temporaryLocation. They then turn a space-separated command template into an argument array with
 * buildCommand and run it through processTaskHelper with the configured timeout. File names built
 * from a caller-supplied name pass through inTemporaryLocation, so they cannot resolve outside
 * that directory. The openssl path is looked up once in a static initializer and shared by all
 * instances, while processTaskHelper, temporaryLocation and timeoutInMilliSec must be injected by
 * Spring before any instance method runs.
 */
package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

@SuppressWarnings("findbugs:DMI_HARDCODED_ABSOLUTE_FILENAME")
public abstract class OpenSSLToolBase {

    /**
     * The default path of an OpenSSL binary in case that {@code which openssl} finds no binary
     */
    private static final String DEFAULT_OPENSSL = "/usr/bin/openssl";

    /**
     * Format keywords and file suffixes shared with subclasses; CRT_SUFFIX and KEY_SUFFIX name the
     * certificate and key files that renderCertInPKCS12 writes.
     */
    protected static final String X509 = "x509";
    protected static final String RSA = "rsa";
    protected static final String PEM = "pem";
    protected static final String DER = "der";
    protected static final String CRT_SUFFIX = ".crt";
    protected static final String KEY_SUFFIX = ".key";

    /**
     * The conversion, modulus and name templates below run the binary at DEFAULT_OPENSSL, not the
     * resolved openSSLBinaryPath, and each %s must be a whole space-separated token because
     * buildCommand fills placeholders token by token.
     */
    private static final String CONVERT_PUBLIC_KEY_TO_PEM_FORMAT = DEFAULT_OPENSSL + " x509 -in %s -outform pem -out %s";

    /**
     * -passin stdin makes openssl read the passphrase from standard input, which
     * writePrivateKeyInPEMFormatToFile supplies as a single line.
     */
    private static final String CONVERT_PRIVATE_KEY_TO_PEM_FORMAT = DEFAULT_OPENSSL + " rsa -in %s -outform pem -out %s -passin stdin";

    private static final String PUBLIC_KEY_MODULUS = DEFAULT_OPENSSL + " x509 -noout -modulus -inform pem -in %s";

    private static final String PRIVATE_KEY_MODULUS = DEFAULT_OPENSSL + " rsa -noout -modulus -inform pem -in %s";

    private static final String SUBJECT_DETAILS = DEFAULT_OPENSSL + " x509 -noout -subject -in %s";

    private static final String ISSUER_DETAILS = DEFAULT_OPENSSL + " x509 -noout -issuer -in %s";

    /**
     * Unlike the templates above, the binary is the first placeholder and is filled with
     * getOpenSSLBinaryPath(); pass: with nothing after it gives the exported file an empty
     * password.
     */
    private final String CONVERT_CERT_KEYS_TO_PFX = "%s pkcs12 -export -out %s -inkey %s -in %s -nodes -passout pass:";

    public static final String SUBJECT = "subject";
    /**
     * COUNTRY through COMMON_NAME match field names openssl prints in a distinguished name, which
     * become keys of the maps returned by getSubjectDetails and getIssuerDetails.
     */
    public static final String COUNTRY = "C";
    public static final String STATE = "ST";
    public static final String LOCATION = "L";
    public static final String ORG = "O";
    public static final String ORG_UNIT = "OU";
    public static final String COMMON_NAME = "CN";
    public static final String ISSUER = "issuer";

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenSSLToolBase.class);

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    /**
     * Base directory for every temporary key, certificate and pfx file, and the boundary that
     * inTemporaryLocation enforces; defaults to /tmp/ when the property is absent.
     */
    @Value("${certificate.temporary.location:/tmp/}")
    protected String temporaryLocation;

    /**
     * Has no default, so the certificate.timeout property must be set; every openssl run in this
     * class is bounded by it.
     */
    @Value("${certificate.timeout}")
    protected long timeoutInMilliSec;

    /**
     * Path of the openssl binary, resolved once when the class is initialized.
     */
    protected static String openSSLBinaryPath = null;

    /*
     * Resolves the openssl binary path with 'which openssl', falling back to DEFAULT_OPENSSL
     *  when the lookup fails.
     */
    static {
      // Runs once per class load, and readLine keeps only the first line of the output of which.
      // An IOException or interruption becomes an IllegalStateException, which makes class
      // initialization fail, so the class cannot be used at all.
      ProcessBuilder processBuilder = new ProcessBuilder();
      processBuilder.command("which", "openssl");
      Process process = null;
      BufferedReader br = null;
      try {
          process = processBuilder.start();
          // Wait for process to complete
          int retVal = process.waitFor();
          // if retVal is 0, then the command was successful.
          if (retVal != 0) {
              LOGGER.error("was not able to do 'which openssl' to find binary path, using default " + DEFAULT_OPENSSL);
              openSSLBinaryPath = DEFAULT_OPENSSL;
          } else {
              // get value from inputstream.
              InputStream is = process.getInputStream();
              br = new BufferedReader(new InputStreamReader(is));
              // If which exits with 0 but prints nothing, readLine returns null and the path stays
              // null.
              openSSLBinaryPath = br.readLine();
          }
      } catch (IOException e) {
          throw new IllegalStateException("IOException when trying to determine openssl binary path", e);
      } catch (InterruptedException e) {
          throw new IllegalStateException("InterruptedException when trying to determine openssl binary path.", e);
      } finally {
          // On the normal path waitFor has already returned, so this only kills a child still
          // running after waitFor was interrupted.
          if (null != process && process.isAlive()) {
              process.destroyForcibly();
          }
          if (null != br) {
            try {
                br.close();
            } catch (IOException e) {
                LOGGER.error("IOException when closing input stream reader", e);
            }
          }
      }
    }

    /**
     * Gets the path of the openssl system binary.
     *
     * @return path of an openssl binary on a linux system.
     */
    public static String getOpenSSLBinaryPath() {
        return openSSLBinaryPath;
    }

    /**
     * Returns path unchanged only if its canonical form lies under the canonical
     * temporaryLocation, otherwise throws. Path.startsWith compares whole name elements, so /tmpx
     * is not inside /tmp. For example, with /tmp/ and name ../etc/x the path /tmp//../etc/x_cert
     * resolves to /etc/x_cert and is rejected.
     */
    private String inTemporaryLocation(String path) {
        try {
            Path base = new File(temporaryLocation + File.separator).getCanonicalFile().toPath();
            if (new File(path).getCanonicalFile().toPath().startsWith(base)) {
                return path;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid certificate name", e);
        }
        throw new IllegalArgumentException("certificate name must resolve inside the temporary location");
    }

    /**
     * Any existing file at location is deleted before writing, and the text goes through
     * commons-io's default-charset overload. Both arguments must be non-empty or
     * IllegalArgumentException is thrown before the disk is touched.
     */
    public File writeKeyToFile(String content, String location) throws IOException {
        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(location)) {
            throw new IllegalArgumentException("content and/or file location cannot be empty");
        }

        File file = new File(location);
        file.delete();
        FileUtils.writeStringToFile(file, content);
        return file;
    }

    /**
     * Returns the helper's response as is; a nonzero exit code is only logged together with each
     * output line, so deciding whether that is a failure is left to the caller.
     */
    protected ProcessResponse executeCommand(String[] command) {
        ProcessResponse processResponse =
                processTaskHelper.executeWithTimeout(command, timeoutInMilliSec, true);

        if (null != processResponse && processResponse.getExitCode() != 0) {
            LOGGER.warn("error code " + processResponse.getExitCode()
                    + " received from execute command. in cases where multiple forms of input have to be tested, this may be expected.");
            Optional.ofNullable(processResponse.getResult()).orElse(new ArrayList<>(0)).stream()
                    .forEach(t -> LOGGER.warn(t));
        }

        return processResponse;
    }

    /**
     * Splits the command template into arguments and fills in each placeholder with the next
     * value, keeping every value inside its own argument.
     */
    protected static String[] buildCommand(String template, Object... values) {
        // Splitting the template before substitution keeps a value with spaces in one argument.
        // For example, PUBLIC_KEY_MODULUS with /tmp/a b gives eight arguments ending in -in and
        // /tmp/a b. values must provide one entry per token that contains %, in order.
        String[] parts = template.split(" ");
        int index = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains("%")) {
                parts[i] = String.format(parts[i], values[index++]);
            }
        }
        return parts;
    }

    /**
     * Public key can have following formats:
     * PEM
     * DER
     * Example cmd: openssl x509 -in cert.crt -outform pem -out cert2.pem
     */
    public ProcessResponse writePublicKeyInPEMFormatToFile(String sourceFilePath,
        String destinationFilePath) {

        if (StringUtils.isEmpty(sourceFilePath) || StringUtils.isEmpty(destinationFilePath)) {
            throw new IllegalArgumentException(
                "sourceFilePath and/or destinationFilePath cannot be empty");
        }

        // Removes any earlier destination file before openssl runs, so a file present afterwards
        // was written by this run.
        File file = new File(destinationFilePath);
        file.delete();
        return executeCommand(getCmdToConvertPublicKeyToPemFormat(sourceFilePath, destinationFilePath));
    }

    /**
     * Private key can have following formats:
     * PEM
     * DER
     * PKCS#12 format.
     * Example cmd: openssl rsa -in cert.crt -outform pem -out cert2.pem
     */
    public ProcessResponse writePrivateKeyInPEMFormatToFile(String sourceFilePath,
        String destinationFilePath, String passPhrase) {

        if (StringUtils.isEmpty(sourceFilePath) || StringUtils.isEmpty(destinationFilePath)) {
            throw new IllegalArgumentException(
                "sourceFilePath and/or destinationFilePath cannot be empty");
        }

        // A null passphrase is sent as an empty line, so stdin always carries exactly one line.
        if (passPhrase == null) {
            passPhrase = "";
        }

        File file = new File(destinationFilePath);
        file.delete();

        // The passphrase goes to openssl on its standard input, so it is not on the command line.
        return processTaskHelper.executeWithTimeoutAndStdin(
            getCmdToConvertPrivateKeyToPemFormat(sourceFilePath, destinationFilePath), timeoutInMilliSec, true,
            passPhrase + "\n");
    }

    /**
     * The response is returned without checking its exit code; the modulus text is in its result
     * lines.
     */
    public ProcessResponse getPublicKeyModulus(String sourceFilePath) {
        if (StringUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException(
                "sourceFilePath cannot be empty");
        }

        return executeCommand(getCmdToForPublicKeyModulus(sourceFilePath));
    }

    public ProcessResponse getPrivateKeyModulus(String sourceFilePath) {
        if (StringUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException(
                "sourceFilePath cannot be empty");
        }

        return executeCommand(getCmdToForPrivateKeyModulus(sourceFilePath));
    }

    public String convertPublicKeyIntoPEMFormat(String publicKey, String name) throws IOException {
        if (StringUtils.isEmpty(publicKey) || StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("publicKey and/or certificate name cannot be empty");
        }
        // For name web and temporaryLocation /tmp/, the key text goes to /tmp//web_cert and the
        // PEM output to /tmp//web_cert_pem, and both paths are checked before anything is written.
        File file = writeKeyToFile(publicKey,
            inTemporaryLocation(String.format("%s%s%s_cert", temporaryLocation, File.separator, name)));
        String fileInPemName =
            inTemporaryLocation(String.format("%s%s%s_cert_pem", temporaryLocation, File.separator, name));
        ProcessResponse response = writePublicKeyInPEMFormatToFile(file.getPath(), fileInPemName);
        // A failed conversion is logged with openssl's output and reported as
        // IllegalArgumentException, so bad key text surfaces as invalid input.
        if (response.getExitCode() != 0) {
            LOGGER.error("unable to convert public key into pem format, {}",
                Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid public key");
        }

        // The PEM output is read back into a string and its file deleted before returning.
        File publicKeyFile = new File(fileInPemName);
        String publicKeyInPem = FileUtils.readFileToString(publicKeyFile);
        publicKeyFile.delete();
        return publicKeyInPem;
    }

    public String convertPrivateKeyIntoPEMFormat(String privateKey, String name, String passPhrase)
        throws IOException {
        if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("privateKey and/or certificate name cannot be empty");
        }
        // Same flow as the public key conversion, using the _key and _key_pem suffixes and passing
        // the passphrase through to openssl's stdin.
        File file = writeKeyToFile(privateKey,
            inTemporaryLocation(String.format("%s%s%s_key", temporaryLocation, File.separator, name)));
        String fileInPemName =
            inTemporaryLocation(String.format("%s%s%s_key_pem", temporaryLocation, File.separator, name));
        ProcessResponse response =
            writePrivateKeyInPEMFormatToFile(file.getPath(), fileInPemName, passPhrase);
        if (response.getExitCode() != 0) {
            LOGGER.error("unable to convert private key into pem format, {}",
                Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid private key");
        }

        File privateKeyFile = new File(fileInPemName);
        String privateKeyInPem = FileUtils.readFileToString(privateKeyFile);
        privateKeyFile.delete();
        return privateKeyInPem;
    }

    private static String[] getCmdToConvertPublicKeyToPemFormat(String sourceFilePath,
        String destionationFilePath) {
        return buildCommand(CONVERT_PUBLIC_KEY_TO_PEM_FORMAT, sourceFilePath, destionationFilePath);
    }

    private static String[] getCmdToConvertPrivateKeyToPemFormat(String sourceFilePath,
        String destionationFilePath) {
        return buildCommand(CONVERT_PRIVATE_KEY_TO_PEM_FORMAT, sourceFilePath, destionationFilePath);
    }

    private static String[] getCmdToForPublicKeyModulus(String sourceFilePath) {
        return buildCommand(PUBLIC_KEY_MODULUS, sourceFilePath);
    }

    private static String[] getCmdToForPrivateKeyModulus(String sourceFilePath) {
        return buildCommand(PRIVATE_KEY_MODULUS, sourceFilePath);
    }

    /**
     * Writes the certificate to <name>_cert, runs the given subject or issuer template on it and
     * parses the single-line output into a map of field names to values; a nonzero exit throws
     * IllegalArgumentException.
     */
    private Map<String, String> getDetailsFromPublicKey(String command, String name, String publicKey)
        throws IOException {
        File file = writeKeyToFile(publicKey,
            inTemporaryLocation(String.format("%s%s%s_cert", temporaryLocation, File.separator, name)));
        ProcessResponse response = executeCommand(buildCommand(command, file.getPath()));
        if (response.getExitCode() != 0) {
            LOGGER.error("unable to extract subject/issuer details from public key, {}",
                Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid public key");
        }

        // Output lines are joined with no separator. For output such as subject= /C=US/CN=host,
        // splitting on / gives subject= , C=US and CN=host, which map to subject, C and CN with
        // values a space, US and host.
        String subjectString = String.join("", response.getResult());
        Map<String, String> subjectDetails = new HashMap<>();
        if (StringUtils.isEmpty(subjectString)) {
            LOGGER.error("could not extract subject/issuer details");
            return subjectDetails;
        }
        String[] subjectDetailsArray = subjectString.split("/");
        for (String subjectKey : subjectDetailsArray) {
            if (!StringUtils.isEmpty(subjectKey)) {
                String[] keyValuePair = subjectKey.split("=");
                // A component whose value contains = splits into more than two pieces and is
                // logged and dropped; a value containing / has already been cut apart by the split
                // on /.
                if (keyValuePair.length != 2) {
                    LOGGER.error("subject/issuer key pair length is not 2, length: {}",
                        keyValuePair.length);
                } else {
                    subjectDetails.put(keyValuePair[0], keyValuePair[1]);
                }
            }
        }
        return subjectDetails;
    }

    public Map<String, String> getSubjectDetails(String name, String publicKey) throws IOException {
        return getDetailsFromPublicKey(SUBJECT_DETAILS, name, publicKey);
    }

    public Map<String, String> getIssuerDetails(String name, String publicKey) throws IOException {
        return getDetailsFromPublicKey(ISSUER_DETAILS, name, publicKey);
    }

    /**
     * Reads the whole file into an array sized by its length and asks commons-codec whether every
     * byte is a base64 alphabet character or whitespace; an empty file counts as base64.
     */
    public static boolean isBase64(File sourceFile) throws IOException {

        //Get File input stream in byte array.
        InputStream in = new FileInputStream(sourceFile);
        byte[] inputFileByteArray = new byte[(int) sourceFile.length()];

        //Read byte array from input stream.
        in.read(inputFileByteArray);
        in.close();

        //Return whether the file content is Base64 encoded or not.
        return Base64.isBase64(inputFileByteArray);
    }

    public List<String> retrieveCertificateAsBase64(String filePath) {
        InputStream reader = null;
        List<String> base64Lines = new ArrayList<>();
        File srcFile = new File(filePath);
        try {
            reader = new FileInputStream(srcFile);
            // Reads the file in one call. Binary content is base64-encoded and cut into
            // 64-character lines, while content that is already base64 text is returned as one
            // string.
            int available = reader.available();
            byte[] byteline = new byte[available];
            int rc = reader.read(byteline);
            if (rc != -1) {
                // isBase64 opens and reads the same file a second time to decide which branch
                // applies.
                if (isBase64(srcFile) != true) {
                    String tempstr = new String(org.bouncycastle.util.encoders.Base64.encode(byteline));
                    int ptr = 0;
                    int bytelength = 64;
                    // Each pass takes the next 64 characters, and when fewer than 64 remain the
                    // rest is added as a final shorter line. For example, 100 characters give a
                    // 64-character line and then a 36-character line.
                    while ((ptr + bytelength) <= tempstr.length()) {
                        base64Lines.add(tempstr.substring(ptr, ptr + bytelength));
                        ptr += bytelength;
                        if ((ptr + bytelength) > tempstr.length()) {
                            base64Lines.add(tempstr.substring(ptr));
                        }
                    }
                } else {
                    String tempstr = new String(byteline);
                    base64Lines.add(tempstr);

                }
            }
        } catch (Exception ex) {
            // Any failure is only printed, and the caller gets whatever lines were collected,
            // possibly none.
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return base64Lines;
    }

    public List<String> renderCertInPKCS12(String name, String publicKey, String privateKey) {
        // All three paths are checked against temporaryLocation before any file is written, so a
        // bad name throws before anything reaches the disk.
        File publicKeyFile = new File(temporaryLocation, name + CRT_SUFFIX);
        File privateKeyFile = new File(temporaryLocation, name + KEY_SUFFIX);
        File pfxFile = new File(temporaryLocation, name + ".pfx");
        inTemporaryLocation(publicKeyFile.getPath());
        inTemporaryLocation(privateKeyFile.getPath());
        inTemporaryLocation(pfxFile.getPath());
        List<String> base64Lines = new ArrayList<>();
        try {

            publicKeyFile = writeKeyToFile(publicKey, publicKeyFile.getPath());
            privateKeyFile = writeKeyToFile(privateKey, privateKeyFile.getPath());
            // The pfx export runs only when both input files exist after writing.
            if (publicKeyFile.exists() && privateKeyFile.exists()) {
                ProcessResponse response = executeCommand(
                    buildCommand(CONVERT_CERT_KEYS_TO_PFX, getOpenSSLBinaryPath(), pfxFile.getPath(), privateKeyFile.getPath(),
                        publicKeyFile.getPath()));
                // A failed export throws IllegalArgumentException; the finally block still deletes
                // all three files before it propagates.
                if (response.getExitCode() != 0) {
                    LOGGER.error("unable to create pfx file, {}",
                        Arrays.toString(response.getResult().toArray()));
                    throw new IllegalArgumentException("Error with creating pfx file");
                }
                // The pfx file is binary, so it normally comes back as 64-character base64 lines.
                base64Lines = retrieveCertificateAsBase64(pfxFile.getPath());
            }
        } catch (IOException e) {
            // A write failure is logged and the method returns an empty list instead of throwing.
            LOGGER.error("error writing to file, {}", e.getMessage());
        } finally {
            // Runs on success and on failure, so no certificate, key or pfx file is left in
            // temporaryLocation after the call.
            publicKeyFile.delete();
            privateKeyFile.delete();
            pfxFile.delete();
        }

        return base64Lines;
    }
}
