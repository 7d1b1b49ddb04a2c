/*
 * Tests ConfigFileExporter with its repositories and export file service replaced by proxies whose
 * answers depend only on the called method's name. The first test exports unmasked, then masked,
 * to the same file path and decrypts the header of the second file to confirm it is marked masked.
 * The second test serves one page of 300 access policies followed by an empty page and counts how
 * often containers and remaining configs are fetched. Fields are written by reflection, either on
 * ConfigFileExporter or on its superclass BaseExporter.
 */
package com.cisco.ngfw.onbox.backend.services.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ExportConfigFileService;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileExporterTest {

    /**
     * The file key the fake service hands out, kept here so the test can decrypt what the exporter
     * wrote.
     */
    private static final Key KEY = new SecretKeySpec(new byte[16], "AES");

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName()));
    }

    /**
     * owner must be the class that declares the field, because getDeclaredField does not look in
     * superclasses.
     */
    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void maskedExportIsNotAnEarlierUnmaskedFile(@TempDir Path dir) throws Exception {
        // getFileIfExists reports this file only once it exists on disk.
        File exportFile = dir.resolve("config.txt").toFile();
        ConfigFileExporter exporter = new ConfigFileExporter();
        set(exporter, ConfigFileExporter.class, "deploymentRepository", fake(DeploymentRepository.class,
                m -> m.equals("getDeploymentInfo") ? new DeploymentInfo() : Collections.emptyList()));
        set(exporter, ConfigFileExporter.class, "exportConfigFileService", fake(ExportConfigFileService.class,
                m -> m.equals("getFileIfExists") ? Optional.of(exportFile).filter(File::exists)
                        : m.equals("generateEncryptionFileKey") ? KEY
                        : m.equals("getExportConfigFileDir") ? dir.toString()
                        : m.equals("getExportConfigFileName") ? exportFile.getName() : null));
        set(exporter, BaseExporter.class, "systemInformationRepository",
                fake(SystemInformationRepository.class, m -> new SystemInformation()));

        // After the first export writes the unmasked file, getFileIfExists reports it. The masked
        // export that follows therefore sees a file already at its path.
        exporter.export(false);
        File masked = exporter.export(true);

        // The text before the first space is the encrypted header; decrypting it with KEY must
        // show "Masked":true.
        String header = new String(Files.readAllBytes(masked.toPath()), StandardCharsets.UTF_8).split(" ")[0];
        assertTrue(EncryptionUtil.decrypt(header, KEY).contains("\"Masked\":true"));
    }

    @Test
    void remainingConfigsAreWrittenOnceForManyContainerPages(@TempDir Path dir) throws Exception {
        // containerPages counts every container page request; configPages counts requests for the
        // remaining deployed config entities.
        AtomicInteger containerPages = new AtomicInteger();
        AtomicInteger configPages = new AtomicInteger();
        ConfigFileExporter exporter = new ConfigFileExporter();
        set(exporter, ConfigFileExporter.class, "deploymentRepository", fake(DeploymentRepository.class, m -> {
            if (m.equals("getAllDeployedConfigEntitiesOrderedByType")) {
                configPages.incrementAndGet();
            }
            // The first container request returns 300 copies of one AccessPolicy and every later
            // one returns an empty list, so paging ends after two requests.
            return m.equals("getDeploymentInfo") ? new DeploymentInfo()
                    : m.equals("getAllDeployedContainersOrderedByType") && containerPages.getAndIncrement() == 0
                    ? Collections.nCopies(300, new AccessPolicy()) : Collections.emptyList();
        }));
        set(exporter, ConfigFileExporter.class, "containerEntityRepository",
                fake(ContainerEntityRepository.class, m -> Collections.emptyList()));
        set(exporter, ConfigFileExporter.class, "exportConfigFileService", fake(ExportConfigFileService.class,
                m -> m.equals("getFileIfExists") ? Optional.empty()
                        : m.equals("generateEncryptionFileKey") ? KEY
                        : m.equals("getExportConfigFileDir") ? dir.toString()
                        : m.equals("getExportConfigFileName") ? "config.txt" : null));
        set(exporter, BaseExporter.class, "systemInformationRepository",
                fake(SystemInformationRepository.class, m -> new SystemInformation()));

        exporter.export(false);

        // Two container requests are made: the page of 300 and the empty page after it. A single
        // config request means the remaining configs are fetched once, not once per container
        // page.
        assertEquals(2, containerPages.get());
        assertEquals(1, configPages.get());
    }
}
