/*
 * Spring configuration that supplies the multipart upload parser and picks one of three
 * addressable-network-interface REST resources, all registered as
 * addressableNetworkInterfaceResource, by active platform profile. restletFileUpload builds on the
 * singleton diskFileItemFactory. The default-platform bean must also pass
 * DefaultHardwarePlatformCondition, so it gives way to the virtual-platform bean.
 */
package com.cisco.ngfw.onbox.rest.configurations;

import com.cisco.ngfw.onbox.rest.resources.AddressableNetworkInterfaceDefaultResource;
import com.cisco.ngfw.onbox.rest.resources.AddressableNetworkInterfaceSSPResource;
import com.cisco.ngfw.onbox.rest.resources.AddressableNetworkInterfaceVFTDResource;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class ResourcesConfiguration {
    /**
     * Upload parts up to this size stay in memory; the factory writes larger ones to temporary
     * files.
     */
    final int MEMORY_THRESHOLD =  1024 * 1024;  // 1MB
    /**
     * The L suffix keeps the arithmetic in long: 4096 * 1024 * 1024 is 4,294,967,296, which would
     * overflow int.
     */
    final long MAX_FILE_SIZE =  4096L * 1024 * 1024;  // 4GB
    final long MAX_REQUEST_SIZE =  5120L * 1024 * 1024;  // 5GB

    @Bean
    public DiskFileItemFactory diskFileItemFactory() {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(MEMORY_THRESHOLD);
        // The tracker deletes a temporary upload file once its file item is garbage collected.
        factory.setFileCleaningTracker(new FileCleaningTracker());
        return factory;
    }

    @Bean
    @DependsOn("diskFileItemFactory")
    @Scope(value = "prototype")
    public RestletFileUpload restletFileUpload() {
        RestletFileUpload upload = new RestletFileUpload(this.diskFileItemFactory());
        // setFileSizeMax caps each part and setSizeMax caps the whole request.
        upload.setFileSizeMax(MAX_FILE_SIZE);
        upload.setSizeMax(MAX_REQUEST_SIZE);
        return upload;
    }

    @Bean(name = "addressableNetworkInterfaceResource")
    @Profile({"default-platform", "mio-platform"})
    @Conditional(DefaultHardwarePlatformCondition .class)
    public AddressableNetworkInterfaceDefaultResource getAddressableNetworkInterfaceDefaultResource() {
        return new AddressableNetworkInterfaceDefaultResource<>();
    }

    @Bean(name = "addressableNetworkInterfaceResource")
    @Profile({"ssp-platform"})
    public AddressableNetworkInterfaceSSPResource getAddressableNetworkInterfaceSSPResource() {
        return new AddressableNetworkInterfaceSSPResource<>();
    }

    @Bean(name = "addressableNetworkInterfaceResource")
    @Profile({"virtual-platform"})
    public AddressableNetworkInterfaceVFTDResource getAddressableNetworkInterfaceVFTDResource() {
        return new AddressableNetworkInterfaceVFTDResource<>();
    }

    /**
     * Default resource for hardware platforms and mio platform.
     * On virtual platform this resource is not created.
     */
    private static class DefaultHardwarePlatformCondition implements Condition {
        /**
         * Reads the raw spring.profiles.active property and does a substring check, so a value
         * such as "mio-platform,virtual-platform" turns the default bean off. With no environment
         * or no property set, it matches.
         */
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            if (context.getEnvironment() != null) {
                String activeProfiles = context.getEnvironment().getProperty("spring.profiles.active");
                if (activeProfiles != null && activeProfiles.contains("virtual-platform")) {
                    return false;
                }
            }
            return true;
        }
    }
}
