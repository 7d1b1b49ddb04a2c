/*
 * Supplies smart licensing settings from a properties file at a configured path, looked up first
 * on the file system and then as a classpath resource. get rereads and parses the file on every
 * call, and nothing is cached between calls. getProperty uses get and falls back to the injected
 * defaults for the production root certificate flag and the licensing URL. Any other key falls
 * back to null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartLicenseSettings implements SmartLicenseSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private String defaultUseProdRootCert;
    private String defaultSmartLicensingUrl;
    private final String smartLicenseSettingsPath;

    @Autowired
    public DefaultSmartLicenseSettings(
            @NotNull @Value("${smartSettings.conf.location}") String smartLicenseSettingsPath,
            @Value("${default.useProdRootCert}") String defaultUseProdRootCert,
            @Value("${default.smartLicensingUrl}") String defaultSmartLicensingUrl) {
        this.smartLicenseSettingsPath = smartLicenseSettingsPath;
        this.defaultUseProdRootCert = defaultUseProdRootCert;
        this.defaultSmartLicensingUrl = defaultSmartLicensingUrl;
    }

    public String getSmartLicenseSettingsPath() {
        return smartLicenseSettingsPath;
    }

    @Override
    public Properties get() {
        // This yields null only when neither the file system nor the classpath has the path.
        InputStream inputStream = getStreamFromPossibleLocations(smartLicenseSettingsPath);

        if (inputStream == null) {
            LOGGER.error("Unable to find Smart License Settings file: " + smartLicenseSettingsPath);
            return null;
        }

        // try-with-resources closes the stream once parsing finishes, including when load throws.
        try (InputStream settingsStream = inputStream) {
            return getPropertiesFrom(settingsStream);
        } catch (IOException e) {
            LOGGER.error("Unable to parse Smart License Settings file: " + smartLicenseSettingsPath);
            return null;
        }
    }

    private InputStream getStreamFromPossibleLocations(String path) {
        try {
            return new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            // Class.getResourceAsStream resolves a relative path against this class's package and
            // a leading slash against the classpath root, and it returns null when nothing
            // matches.
            return getClass().getResourceAsStream(path);
        }
    }

    private Properties getPropertiesFrom(@NotNull InputStream inputStream) throws IOException {
        Objects.requireNonNull(inputStream);
        Properties properties = new Properties();
        properties.load(inputStream);
        return properties;
    }

    @Override
    public String getProperty(@NotNull final String key) {
        Optional<Properties> smartSettingsOpt = Optional.ofNullable(get());
        // Optional.map turns a null property value into an empty Optional, so defaults apply both
        // when the file is missing and when it lacks the key. For example, a file without
        // useProdRootCert still yields defaultUseProdRootCert.
        return smartSettingsOpt.map(properties -> properties.getProperty(key))
                .orElseGet(() -> {
                    // Only the two known keys have defaults; any other missing key returns null.
                    switch (key) {
                        case USE_PROD_ROOT_CERT:
                            return defaultUseProdRootCert;
                        case SMART_LICENSING_URL:
                            return defaultSmartLicensingUrl;
                        default:
                            return null;
                    }
                });

    }
}
