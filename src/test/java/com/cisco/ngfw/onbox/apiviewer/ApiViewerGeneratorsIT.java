/*
 * Each tool is started by run in a child JVM whose working directory is a fresh temp folder, so
 * relative output paths land there and later steps read them back. The first test chains four
 * tools. The template generator writes under src/main/resources/apiviewer, the doc generator finds
 * those templates through a class path head, the spec generator writes into the same brand
 * folders, and the validator is handed the whole out folder. The second test puts one message
 * bundle on the class path and compares the entire generated JSON.
 */
package com.cisco.ngfw.onbox.apiviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.kidcat.KidcatStartIT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Runs the API documentation tools as the README starts them, each from its main in its own JVM on
 * the built war, in a scratch folder.
 */
public class ApiViewerGeneratorsIT {

    private static final String SETTINGS = KidcatStartIT.WAR + "/WEB-INF/classes/apiviewer/settings.json";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * classPathHead is joined to the war entries with no separator, so it must be empty or end
     * with File.pathSeparator.
     */
    private static void run(Path work, String classPathHead, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                classPathHead + KidcatStartIT.WAR + "/WEB-INF/classes" + File.pathSeparator + KidcatStartIT.WAR + "/WEB-INF/lib/*", main.getName()));
        command.addAll(Arrays.asList(args));
        Path log = work.resolve(main.getSimpleName() + ".log");
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            assertTrue(process.waitFor(5, TimeUnit.MINUTES), main.getSimpleName() + " still running after 5 minutes");
            assertEquals(0, process.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * The doc templates of the models and routes, the document rendered from them, the
     * specification of the routes, written for every brand, and the check of both.
     */
    @Test
    public void docTemplatesDocAndSpecOfTheRoutesPassTheValidator() throws Exception {
        Path work = Files.createTempDirectory("apiviewer");
        // createDirectories returns the models folder, so getParent gives
        // work/src/main/resources/apiviewer, the root that both template folders hang from.
        Path templates = Files.createDirectories(work.resolve("src/main/resources/apiviewer/models")).getParent();
        Files.createDirectories(templates.resolve("paths"));
        run(work, "", SwaggerDocTemplateGenerator.class, "-s", SETTINGS, "-l", "en_US");
        JsonNode modelTemplate = MAPPER.readTree(templates.resolve("models/NetworkObject.json").toFile());
        assertTrue(modelTemplate.at("/values/SWAGGER_DOC/en-us/@MODEL_PROPERTY_KEY@").has("subType"), modelTemplate.toString());
        // The template file name is the route with slashes turned to dashes and braces dropped, so
        // /object/networks/{objId} becomes object-networks-objId.
        assertEquals("/object/networks/{objId}",
                MAPPER.readTree(templates.resolve("paths/object-networks-objId.json").toFile()).get("path").asText());

        Path out = work.resolve("out");
        // templates.getParent() is work/src/main/resources, which puts the templates on the class
        // path as apiviewer/...; the three outputs pair with the three locales by position.
        run(work, templates.getParent() + File.pathSeparator, SwaggerDocGenerator.class, "-s", SETTINGS,
                "-o", "out/cisco/en-us/doc.json", "out/inspur/en-us/doc.json", "out/example/en-us/doc.json", "-l", "en_US", "en_US", "en_US");
        JsonNode doc = MAPPER.readTree(out.resolve("cisco/en-us/doc.json").toFile());
        assertTrue(doc.at("/definitions/NetworkObject/properties").has("subType"), doc.toString());
        assertTrue(doc.get("paths").has("/object/networks/{objId}"));

        run(work, "", SwaggerApiSpecGenerator.class, "-s", SETTINGS,
                "-o", "out/cisco/ngfw.json", "out/inspur/ngfw.json", "out/example/ngfw.json", "-l", "en_US", "en_US", "en_US", "-f", "true");
        JsonNode spec = MAPPER.readTree(out.resolve("cisco/ngfw.json").toFile());
        // In JSON Pointer ~1 stands for a slash, so this pointer addresses the route key
        // /object/networks/{objId}.
        assertEquals("#/definitions/NetworkObjectWrapper", spec.at("/paths/~1object~1networks~1{objId}/get/responses/200/schema/$ref").asText());
        assertEquals("objId", spec.at("/paths/~1object~1networks~1{objId}/get/parameters/0/name").asText());
        assertTrue(spec.at("/definitions/NetworkObject/properties").has("subType"), spec.toString());
        assertEquals("#/definitions/ErrorResponse", spec.at("/definitions/ErrorWrapper/properties/error/$ref").asText());

        run(work, "", SwaggerJsonValidator.class, out.toString());
    }

    /** The custom error codes of the message bundles, by category. */
    @Test
    public void customErrorCodesOfTheMessageBundles() throws Exception {
        Path work = Files.createTempDirectory("apiviewer");
        Files.write(Files.createDirectories(work.resolve("bundles/messages")).resolve("TestExceptionMessages.properties"),
                "VAL.nameMissing=The name is missing\nDEPLOY.nothingToDeploy=Nothing to deploy\nnoCode=No code\n".getBytes(StandardCharsets.UTF_8));
        // With work/bundles on the class path, the file is found as
        // messages/TestExceptionMessages.properties.
        run(work, work.resolve("bundles") + File.pathSeparator, ApiCustomErrorCodeGenerator.class, "-o", "out/customErrorCode.json", "-l", "en_US");
        JsonNode codes = MAPPER.readTree(work.resolve("out/customErrorCode.json").toFile());
        // The prefix before the dot picks the category (VAL to Validation, DEPLOY to Deployment)
        // and the rest is the code. noCode has no prefix, and because the whole tree is compared
        // it must be left out.
        assertEquals(MAPPER.readTree("{\"Validation\":[{\"code\":\"nameMissing\",\"message\":\"The name is missing\"}],"
                + "\"Deployment\":[{\"code\":\"nothingToDeploy\",\"message\":\"Nothing to deploy\"}]}"), codes);
    }
}
