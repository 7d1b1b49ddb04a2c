/*
 * Runs /usr/bin/openssl on key and certificate text written to files under a configured temporary
 * directory, then returns the converted text, the raw process response or parsed fields. Each
 * public operation follows the same path. writeKeyToFile puts the input on disk, buildCommand
 * turns a command template into an argument array, executeCommand runs it through
 * ProcessTaskHelper with the configured timeout, and the caller checks the exit code before
 * reading any output file. Temporary file names come only from the caller's name plus a fixed
 * suffix, so calls with the same name reuse the same paths.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Performs certificate related operations using openssl.
 */
@Deprecated
public class CertificateUtils {

    /**
     * buildCommand splits each template on spaces and fills its %s tokens from left to right, so
     * callers must pass values in that order: here the source path, then the destination.
     */
    private static final String CONVERT_PUBLIC_KEY_TO_PEM_FORMAT = "/usr/bin/openssl x509 -in %s -outform pem -out %s";

    /**
     * Takes three values: source, destination, then the pass phrase placed inside the pass: token.
     */
    private static final String CONVERT_PRIVATE_KEY_TO_PEM_FORMAT = "/usr/bin/openssl rsa -in %s -outform pem -out %s -passin pass:%s";

    private static final String PUBLIC_KEY_MODULUS = "/usr/bin/openssl x509 -noout -modulus -inform pem -in %s";

    private static final String PRIVATE_KEY_MODULUS = "/usr/bin/openssl rsa -noout -modulus -inform pem -in %s";

    private static final String SUBJECT_DETAILS = "/usr/bin/openssl x509 -noout -subject -in %s";

    private static final String ISSUER_DETAILS = "/usr/bin/openssl x509 -noout -issuer -in %s";

    /**
     * Filled in the order output pfx, private key, certificate, as renderCertInPKCS12 passes them.
     */
    private final String CONVERT_CERT_KEYS_TO_PFX = "/usr/bin/openssl pkcs12 -export -out %s -inkey %s -in %s -nodes -passout pass:";

    /**
     * Keys of the maps returned by getSubjectDetails and getIssuerDetails are the text to the left
     * of each = in openssl's output, so these names match entries such as CN=host.
     */
    public static final String SUBJECT = "subject";
    public static final String COUNTRY = "C";
    public static final String STATE = "ST";
    public static final String LOCATION = "L";
    public static final String ORG = "O";
    public static final String ORG_UNIT = "OU";
    public static final String COMMON_NAME = "CN";

    public static final String ISSUER = "issuer";

    private static Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Value("${certificate.temporary.location}")
    private String temporaryLocation;

    /**
     * Timeout passed to executeWithTimeout for every openssl run.
     */
    @Value("${certificate.timeout}")
    private long TIMEOUT_IN_SECONDS;

    /**
     * Create a file and writes content.
     *
     * @param content  content of the file
     * @param location path of the file
     * @return file
     * @throws IOException
     */
    public File writeKeyToFile(String content, String location) throws IOException {

        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(location)) {
            throw new IllegalArgumentException("content and/or file location cannot be empty");
        }

        File file = new File(location);

        //Deleting any previous version of the file
        file.delete();

        FileUtils.writeStringToFile(file, content);

        return file;
    }

    /**
     * Executes the specified command and returns the response from execution.
     *
     * @param cmd to be executed
     * @return response of the execution
     */
    private ProcessResponse executeCommand(String cmd) {

        return processTaskHelper.executeWithTimeout(cmd.split(" "), TIMEOUT_IN_SECONDS,
                true);
    }

    /**
     * Executes the specified command, given as separate arguments, and returns
     * the response from execution.
     *
     * @param cmd to be executed
     * @return response of the execution
     */
    private ProcessResponse executeCommand(String[] cmd) {

        return processTaskHelper.executeWithTimeout(cmd, TIMEOUT_IN_SECONDS,
                true);
    }

    /**
     * Splits the command template into arguments and fills in each %s
     * placeholder with the given values, keeping every value inside its own argument.
     */
    private static String[] buildCommand(String template, String... values) {

        String[] parts = template.split(" ");
        int index = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains("%s")) {
                // A token such as pass:%s keeps its prefix and becomes pass: followed by the
                // value.
                parts[i] = parts[i].replace("%s", values[index++]);
            }
        }
        return parts;
    }

    /**
     * Executes the command to convert public key into PEM format.
     *
     * @param sourceFilePath      to read public key
     * @param destinationFilePath to write PEM format of public key
     * @return response of the execution
     */
    public ProcessResponse writePublicKeyInPEMFormatToFile(String sourceFilePath, String destinationFilePath) {

        if (StringUtils.isEmpty(sourceFilePath) || StringUtils.isEmpty(destinationFilePath)) {

            throw new IllegalArgumentException("sourceFilePath and/or destinationFilePath cannot be empty");
        }

        File file = new File(destinationFilePath);

        //Deleting any previous version of file
        file.delete();

        return executeCommand(buildCommand(CONVERT_PUBLIC_KEY_TO_PEM_FORMAT, sourceFilePath, destinationFilePath));
    }

    /**
     * Executes the command to convert private key into PEM format.
     *
     * @param sourceFilePath      to read private key
     * @param destinationFilePath to write PEM format of private  key
     * @return response of the execution
     */
    public ProcessResponse writePrivateKeyInPEMFormatToFile(String sourceFilePath,
                                                            String destinationFilePath, String passPhrase) {

        if (StringUtils.isEmpty(sourceFilePath) || StringUtils.isEmpty(destinationFilePath)) {

            throw new IllegalArgumentException("sourceFilePath and/or destinationFilePath cannot be empty");
        }

        // A null pass phrase becomes an empty one, because String.replace in buildCommand throws
        // NullPointerException on a null replacement.
        if (passPhrase == null) {

            passPhrase = "";
        }

        File file = new File(destinationFilePath);

        //Deleting any previous version of the file
        file.delete();

        return executeCommand(buildCommand(CONVERT_PRIVATE_KEY_TO_PEM_FORMAT, sourceFilePath, destinationFilePath, passPhrase));
    }

    /**
     * Returns the modulus of the public key
     */
    public ProcessResponse getPublicKeyModulus(String sourceFilePath) {

        if (StringUtils.isEmpty(sourceFilePath)) {

            throw new IllegalArgumentException("sourceFilePath cannot be empty");
        }

        return executeCommand(buildCommand(PUBLIC_KEY_MODULUS, sourceFilePath));
    }

    /**
     * Returns the modulus of the private key
     */
    public ProcessResponse getPrivateKeyModulus(String sourceFilePath) {

        if (StringUtils.isEmpty(sourceFilePath)) {

            throw new IllegalArgumentException("sourceFilePath cannot be empty");
        }
        return executeCommand(buildCommand(PRIVATE_KEY_MODULUS, sourceFilePath));
    }

    /**
     * Converts the public key into PEM format.
     *
     * @param publicKey of the certificate
     * @param name      of the certificate
     * @throws IOException
     */
    public String convertPublicKeyIntoPEMFormat(String publicKey, String name)
            throws IOException {

        if (StringUtils.isEmpty(publicKey) || StringUtils.isEmpty(name)) {

            throw new IllegalArgumentException("publicKey and/or certificate name cannot be empty");
        }

        File file =
                writeKeyToFile(publicKey, String.format("%s%s%s_cert", temporaryLocation, File.separator, name));

        String fileInPemName = String.format("%s%s%s_cert_pem", temporaryLocation, File.separator, name);

        ProcessResponse response = writePublicKeyInPEMFormatToFile(file.getPath(), fileInPemName);

        // A non-zero exit is reported as an invalid key: the process output is logged and
        // IllegalArgumentException is thrown before any PEM file is read.
        if (response.getExitCode() != 0) {

            logger.error("unable to convert public key into pem format, {}", Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid public key");
        }

        File publicKeyFile = new File(fileInPemName);

        // Read with the platform default charset, the same one writeKeyToFile uses.
        String publicKeyInPem = FileUtils.readFileToString(publicKeyFile);

        publicKeyFile.delete();

        return publicKeyInPem;
    }

    /**
     * Converts the private key into PEM format.
     *
     * @param privateKey of the certificate
     * @param name       name of the certificate
     * @throws IOException
     */
    public String convertPrivateKeyIntoPEMFormat(String privateKey,
                                                 String name, String passPhrase) throws IOException {

        if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(name)) {

            throw new IllegalArgumentException("privateKey and/or certificate name cannot be empty");
        }

        File file =
                writeKeyToFile(privateKey, String.format("%s%s%s_key", temporaryLocation, File.separator, name));

        String fileInPemName =
                String.format("%s%s%s_key_pem", temporaryLocation, File.separator, name);

        ProcessResponse response =  writePrivateKeyInPEMFormatToFile(file.getPath(), fileInPemName, passPhrase);

        // The raw key file is removed as soon as openssl returns and before the exit check, so it
        // is deleted even when the method throws.
        file.delete();

        if (response.getExitCode() != 0) {

            logger.error("unable to convert private key into pem format, {}", Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid private key");
        }

        File privateKeyFile = new File(fileInPemName);

        String privateKeyInPem = FileUtils.readFileToString(privateKeyFile);

        privateKeyFile.delete();

        return privateKeyInPem;
    }

    private static String getCmdToConvertPublicKeyToPemFormat(
            String sourceFilePath, String destinationFilePath) {

        return String.format(CONVERT_PUBLIC_KEY_TO_PEM_FORMAT, sourceFilePath,
                destinationFilePath);
    }

    private static String getCmdToConvertPrivateKeyToPemFormat(
            String sourceFilePath, String destinationFilePath, String passPhrase) {

        return String.format(CONVERT_PRIVATE_KEY_TO_PEM_FORMAT, sourceFilePath,
                destinationFilePath, passPhrase);
    }

    private static String getCmdToForPublicKeyModulus(String sourceFilePath) {

        return String.format(PUBLIC_KEY_MODULUS, sourceFilePath);
    }

    private static String getCmdToForPrivateKeyModulus(String sourceFilePath) {

        return String.format(PRIVATE_KEY_MODULUS, sourceFilePath);
    }

    /**
     * Sets the temporary location.
     *
     * @param location
     */
    public void setTemporaryLocation(String location) {

        // Replaces the injected certificate.temporary.location for every later call on this
        // instance.
        this.temporaryLocation = location;
    }

    /**
     * Runs the given openssl command on the public key and parses the
     * key=value pairs separated by '/' from its output.
     */
    private Map<String, String> getDetailsFromPublicKey(String command, String name,
                                                        String publicKey) throws IOException {

        File file = writeKeyToFile(publicKey, String.format("%s%s%s_cert",
                temporaryLocation, File.separator, name));

        ProcessResponse response =
                executeCommand(buildCommand(command, file.getPath()));

        if (response.getExitCode() != 0) {

            logger.error("unable to extract subject/issuer details from public key, {}", Arrays.toString(response.getResult().toArray()));
            throw new IllegalArgumentException("Invalid public key");
        }

        String subjectString = StringUtils.arrayToDelimitedString(response.getResult().toArray(), ", ");

        Map<String, String> subjectDetails = new HashMap<String, String>();

        if (StringUtils.isEmpty(subjectString)) {

            logger.error("could not extract subject/issuer details");
            // Empty output returns an empty map instead of failing.
            return subjectDetails;
        }

        String[] subjectDetailsArray = subjectString.split("/");

        for (String subjectKey : subjectDetailsArray) {

            if (StringUtils.isEmpty(subjectKey)) {

                continue;
            }

            String[] keyValuePair = subjectKey.split("=");

            // Segments without exactly one '=' are dropped, so a value that itself contains '=' is
            // lost. A repeated key, such as two OU entries, keeps only the last, since this is a
            // HashMap.
            if (keyValuePair.length != 2) {

                logger.error("subject/issuer key pair length is not 2, length: {}", keyValuePair.length);
                continue;
            }

            subjectDetails.put(keyValuePair[0], keyValuePair[1]);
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
     * Reads the file in one read call into an array sized from its length and tests it with
     * Commons Codec. Only Base64 alphabet characters and whitespace pass; any other byte, such as
     * the binary content of a PKCS#12 file, gives false.
     */
    public static boolean isBase64(File sourceFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        byte inputFileByteArray[] = new byte[(int) sourceFile.length()];
        in.read(inputFileByteArray);
        in.close();
        return Base64.isBase64(inputFileByteArray);
    }

    /**
     * Retrieves certificate as base64 string.
     *
     * @param filePath
     * @return the certificate
     */
    public List<String> retrieveCertificateAsBase64(String filePath) {

        InputStream reader = null;
        List<String> base64Lines = new ArrayList<String>();
        File srcFile = new File(filePath);

        try {
            reader = new FileInputStream(srcFile);

            int available = reader.available();
            byte[] byteline = new byte[available];
            int rc = reader.read(byteline);

            if (rc == -1) {
                return base64Lines;
            }

            // isBase64 opens and reads the file a second time; the bytes from the first read are
            // the ones that get encoded.
            if (!isBase64(srcFile)) {
                //Encode the content to base64 format
                String tempstr = new String(org.bouncycastle.util.encoders.Base64.encode(byteline));

                // Split the file into 64bytes lines of base-64
                int ptr = 0;
                int bytelength = 64;
                // Cuts a line every 64 characters and adds the remainder once the next full line
                // would run past the end. For example, 150 characters give lines of 64, 64 and 22.
                while (ptr + bytelength <= tempstr.length()) {
                    base64Lines.add(tempstr.substring(ptr, ptr + bytelength));

                    ptr = ptr + bytelength;
                    if (ptr + bytelength > tempstr.length()) {
                        base64Lines.add(tempstr.substring(ptr));
                    }
                }
            } else {

                String tempstr = new String(byteline);
                base64Lines.add(tempstr);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return base64Lines;
    }

    /**
     * Writes <name>.crt and <name>.key under temporaryLocation, runs openssl pkcs12 -export into
     * <name>.pfx and returns that file as Base64 lines. All three files are deleted in finally,
     * whatever the outcome. An IOException while writing is logged and gives an empty list, while
     * a failed export throws IllegalArgumentException to the caller.
     */
    public List<String> renderCertInPKCS12(String name, String publicKey, String privateKey) {
        File publicKeyFile = new File(temporaryLocation, name + ".crt");
        File privateKeyFile = new File(temporaryLocation, name + ".key");
        File pfxFile = new File(temporaryLocation, name + ".pfx");
        List<String> base64Lines = new ArrayList<String>();
        try {
            publicKeyFile = writeKeyToFile(publicKey, publicKeyFile.getPath());
            privateKeyFile = writeKeyToFile(privateKey, privateKeyFile.getPath());
            if (publicKeyFile.exists() && privateKeyFile.exists()) {
                ProcessResponse response = executeCommand(buildCommand(CONVERT_CERT_KEYS_TO_PFX, pfxFile.getPath(), privateKeyFile.getPath(), publicKeyFile.getPath()));

                if (response.getExitCode() != 0) {
                    logger.error("unable to create pfx file", Arrays.toString(response.getResult().toArray()));
                    throw new IllegalArgumentException("Error with creating pfx file");
                }
                base64Lines = retrieveCertificateAsBase64(pfxFile.getPath());
            }
        } catch (IOException e) {
            logger.error("error writing to file", e.getMessage());
        } finally {
            publicKeyFile.delete();
            privateKeyFile.delete();
            pfxFile.delete();
        }
        return base64Lines;
    }
}
