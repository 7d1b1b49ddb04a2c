/*
 * Runs ExternalCACertificatesBootstrap against a bundle file written to a temporary folder, with
 * its three collaborators replaced by one reflective proxy handler. The handler answers lookups
 * from a shared list of stored certificates, records created entities in another list, and throws
 * on every delete. The tests can then see what bootstrapEntities installs and what it leaves in
 * place when removal fails.
 */
package com.cisco.ngfw.onbox.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.CertificateAttribute;
import com.cisco.ngfw.onbox.utils.security.CertificateConversionTools;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;
import com.cisco.ngfw.onbox.utils.security.DistinguishedNameFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bootstrap of the trusted CA bundle: a bundle that starts with a comment line still installs its
 * certificates, and a certificate that could not be removed but is still shipped stays trusted.
 */
class ExternalCACertificatesBootstrapTest {

    /**
     * One certificate block between PEM markers; checking and reading it are handled by the proxy
     * below.
     */
    private static final String PEM = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n";

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, List<ExternalCACertificate> stored, List<Object> created) {
        // One handler serves all three interfaces and dispatches on the method name; any method
        // not listed throws, so an unexpected call fails the test.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                // Every certificate passes the content check.
                case "sanitizeCertificateContents":
                    return true;
                // Every certificate reads back with issuer common name LabRoot, the name the
                // second test stores.
                case "getCertificateValues":
                    return Collections.singletonMap(CertificateConversionTools.getCertificateValueKey(
                            CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.COMMON_NAME), "LabRoot");
                case "getAll":
                    // Returns a new copy of the stored list on each call.
                    return EntityList.from(new ArrayList<>(stored));
                case "getObjectByName":
                    // Finds a stored certificate whose name equals the second argument, or null.
                    return stored.stream().filter(c -> c.getName().equals(args[1])).findFirst().orElse(null);
                case "getObjectByUuid":
                    // No lookup by uuid ever finds anything.
                    return null;
                case "delete":
                    // Every delete fails with an application exception; the second test relies on
                    // this.
                    throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
                case "create":
                    // Records each item when the second argument is iterable; a single entity is
                    // returned but not recorded.
                    if (args[1] instanceof Iterable) {
                        ((Iterable<Object>) args[1]).forEach(created::add);
                    }
                    return args[1];
                case "update":
                    return args[1];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /**
     * Sets a private field by reflection; getDeclaredField looks only at the object's own class,
     * not its superclasses.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Writes bundleText to ca-bundle.pem in dir, points the bootstrap at it, and injects the same
     * handler for each collaborator, all sharing the stored and created lists.
     */
    private static ExternalCACertificatesBootstrap bootstrap(Path dir, String bundleText,
            List<ExternalCACertificate> stored, List<Object> created) throws Exception {
        Path bundle = dir.resolve("ca-bundle.pem");
        Files.write(bundle, bundleText.getBytes());
        ExternalCACertificatesBootstrap bootstrap = new ExternalCACertificatesBootstrap();
        // This field is set directly; the three collaborators are set by reflection.
        bootstrap.externalCACertificatesFileLocation = bundle.toString();
        set(bootstrap, "configurationEntityService", proxy(ConfigurationEntityService.class, stored, created));
        set(bootstrap, "certificateConversionTools", proxy(CertificateConversionTools.class, stored, created));
        set(bootstrap, "certificateSanityTools", proxy(CertificateSanityTools.class, stored, created));
        return bootstrap;
    }

    @Test
    void bundleStartingWithACommentIsInstalled(@TempDir Path dir) throws Exception {
        List<Object> created = new ArrayList<>();

        // A comment line comes before the single PEM block; nothing is stored beforehand and false
        // is passed.
        bootstrap(dir, "# Trusted roots\n" + PEM, new ArrayList<>(), created).bootstrapEntities(false);

        // Exactly one certificate entity must be created; any other created objects are ignored.
        assertEquals(1, created.stream().filter(ExternalCACertificate.class::isInstance).count());
    }

    @Test
    void undeletedCertificateStillInTheBundleStaysTrusted(@TempDir Path dir) throws Exception {
        ExternalCACertificate stored = new ExternalCACertificate();
        // Stored with the same name the proxy reads from the bundle's certificate, and marked
        // system defined.
        stored.setUuid("lab-root");
        stored.setName("LabRoot");
        stored.setIsSystemDefined(Boolean.TRUE);

        // The stored list cannot be modified, so only the entity's own fields can change; true is
        // passed.
        bootstrap(dir, PEM, Collections.singletonList(stored), new ArrayList<>()).bootstrapEntities(true);

        // Name and system-defined flag must survive the failed delete while the certificate is
        // still in the bundle.
        assertEquals("LabRoot", stored.getName());
        assertEquals(Boolean.TRUE, stored.getIsSystemDefined());
    }
}
