/*
 * Builds one telemetry record as an ordered map and sends it to the cloud. executePopulators first
 * writes three header entries into the caller's map. It then looks up each populator bean from the
 * Spring context in a fixed order, and each one adds its own entries to the same map.
 * sendTelemetry creates a fresh map and fills it this way. It then wraps the map in a Message and
 * returns the status from cloudManagementManagerUtils.sendMessage under the "default" key.
 */
package com.cisco.ngfw.onbox.backend.util.telemetry.utils;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.DeviceInfoAndVersionsPopulator;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.LicenseActivatedPopulator;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulator;
import com.google.gson.Gson;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TelemetryUtils {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    SmartAgentManager smartAgentManager;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    private static Logger logger = LoggerFactory.getLogger(TelemetryUtils.class);
    /**
     * Populators run in this sequence, so in the LinkedHashMap their keys follow the header keys
     * in this order.
     */
    private static final Class<?>[] populatorBeanClasses = {
            DeviceInfoAndVersionsPopulator.class,
            LicenseActivatedPopulator.class,
            SystemHealthPopulator.class
    };

    /**
     * Static, so every instance and call shares it; each executePopulators call overwrites its
     * three values before copying them.
     */
    private static LinkedHashMap<String, Object> headerInfo = new LinkedHashMap<>();
    private static String RECORD_VERSION = "recordVersion";
    private static String RECORDED_AT = "recordedAt";
    private static String VERSION1 = "1.0";
    private static String DEFAULT = "default";
    private static String RECORD_TYPE = "recordType";
    private static String CST_FDM = "CST_FDM";


    public void executePopulators(LinkedHashMap<String, Object> jsonToFill) {
        headerInfo.put(RECORD_TYPE, CST_FDM);
        headerInfo.put(RECORD_VERSION, VERSION1);
        // Milliseconds since the epoch, taken fresh on every call.
        headerInfo.put(RECORDED_AT, System.currentTimeMillis());
        jsonToFill.putAll(headerInfo);

        // each populator bean is looked up by its default Spring bean name
        for (Class populatorClazz : populatorBeanClasses) {
            String beanName = getBeanName(populatorClazz.getSimpleName());
            // Spring's getBean by name and type throws if no bean has that name or the bean is not
            // of that class, and the remaining populators then do not run.
            TelemetryPopulator telemetryPopulator = (TelemetryPopulator) applicationContext
                    .getBean(beanName, populatorClazz);
            telemetryPopulator.populateObject(jsonToFill);
        }
    }

    /**
     * Lowercases only the first character and keeps the rest, so "SystemHealthPopulator" becomes
     * the bean name "systemHealthPopulator".
     */
    private String getBeanName(String simpleClassName) {
        StringBuilder beanName = new StringBuilder(simpleClassName);
        beanName.setCharAt(0, Character.toLowerCase(beanName.charAt(0)));
        return beanName.toString();
    }

    public boolean sendTelemetry() {


        LinkedHashMap<String, Object> jsonToFill = new LinkedHashMap<>();
        executePopulators(jsonToFill);

        Gson gson = new Gson();
        com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message message =
                new Message(jsonToFill);
        Boolean status = cloudManagementManagerUtils.sendMessage(DEFAULT,
                    message);

        return status;
    }

}
