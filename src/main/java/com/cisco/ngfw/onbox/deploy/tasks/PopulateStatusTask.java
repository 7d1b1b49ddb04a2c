/*
 * Builds a text summary of what a deployment changes and saves it on the shared deployment status.
 * The inherited execute hook calls populateDescriptionInStatus. For a delta deployment, that
 * method walks the inspected deploy entries and filters them. It resolves a display name for each
 * entry, either by a reflective getter taken from a static class-to-method table or from the entry
 * itself. Named entries are grouped into a comma-joined list per model class and unnamed ones are
 * only counted. The result is written through the inherited repository inside a transaction from
 * the inherited transaction manager.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.commands.DeployingObjectCliFactory;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConnectivitySetting;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;
import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PopulateStatusTask extends DeploymentTask {
    private static Logger logger = LoggerFactory.getLogger(PopulateStatusTask.class);

    /**
     * Maps a model class to the no-argument getter that yields its display name. A class mapped to
     * an empty string is listed with an empty name, with no getter called. Classes absent from the
     * table use the entry's own deploying name.
     */
    private static final Map<Class, String> obj2NameMethodMap = new HashMap<Class, String>();

    static {
        if (obj2NameMethodMap.isEmpty()) {
            obj2NameMethodMap.clear();
            obj2NameMethodMap.put(PhysicalInterface.class, "getNameForDeploymentStatus");
            obj2NameMethodMap.put(SubInterface.class, "getNameForDeploymentStatus");
            obj2NameMethodMap.put(SyslogServer.class, "getSyslogServerIpAddress");
            obj2NameMethodMap.put(DeviceLogSettings.class, "");
            obj2NameMethodMap.put(ConnectivitySetting.class, "");
            obj2NameMethodMap.put(StaticRouteEntryContainer.class, "");
            obj2NameMethodMap.put(HTTPAccessList.class, "");
            obj2NameMethodMap.put(SSHAccessList.class, "");
            obj2NameMethodMap.put(DHCPServerContainer.class, "");
        }
    }

    @Override
    protected void execute() {
        populateDescriptionInStatus();
    }

    /**
     * Example: two PhysicalInterface entries named a and b, plus three entries of another class
     * whose names resolve to null, produce the description "PhysicalInterface: a,b" followed by
     * "<class>: Number of objects updated:3".
     */
    public void populateDescriptionInStatus() {
        boolean isDeltaDeployment = context.isDeltaDeployment();
        String[] description = null;
        DeploymentStatus deploymentStatus = context.getDeploymentStatus();

        if (isDeltaDeployment) {
            Map<String, StringBuilder> nameMap = new TreeMap<String, StringBuilder>();
            Map<String, Integer> countMap = new TreeMap<String, Integer>();

            new RepositoryParam().numRefLevels(0);
            for (ConfigEntityDeployEntry entry: context.getDeployEntriesInspectResult().configEntityDeployEntries) {
                // Entries without a deploying node id are skipped and neither listed nor counted.
                if (entry.getDeployingNodeId() == null) {
                    continue;
                }
                Class<?> cls = entry.getModelClass();

                // HAConfiguration entries bypass this filter, so they are reported even when they
                // are not user-editable or lack a CLI class. Other entries are dropped if they are
                // not user-editable or are marked NotDeployable or NonUserData. They are also
                // dropped if the deployment does not go to Snort and no CLI class exists for the
                // model class.
                if (!HAConfiguration.class.isAssignableFrom(cls)) {
                    if (!entry.isUserEditable() ||
                            (!context.isDeployToSnort() && !DeployingObjectCliFactory.hasCliClass(cls)) ||
                            NotDeployable.class.isAssignableFrom(cls) ||
                            NonUserData.class.isAssignableFrom(cls)) {
                        continue;
                    }
                }

                String className = cls.getSimpleName();
                String nameOfDeploying = null;
                // The lookup uses the exact runtime class, so a subclass of a table entry takes
                // the deploying-name branch instead.
                if (obj2NameMethodMap.containsKey(cls)) {
                    String nameMethod = getNameMethod(cls);
                    if (nameMethod.isEmpty()) {
                        nameOfDeploying = "";
                    }
                    else {
                        ConfigEntity entity = entry.getDeployingEntity();
                        // A missing or failing getter only logs an error. The name then stays
                        // null, and the entry falls through to the counting branch rather than
                        // aborting the task.
                        try {
                            Method method = cls.getMethod(nameMethod);
                            nameOfDeploying = (String)method.invoke(entity);
                        } catch (NoSuchMethodException e) {
                            logger.error("no name method " + nameMethod + " found for class " + className);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            logger.error("could not access name method " + nameMethod + " for class " + className);
                        }
                    }
                }
                else {
                    nameOfDeploying = entry.getDeployingName();
                }

                // Null names come either from the entry itself or from a failed reflective call.
                // Such entries only raise a per-class count, starting at 1.
                if (null == nameOfDeploying) {
                    Integer count = countMap.get(className);
                    count = null == count ? 1 : count.intValue() + 1;
                    countMap.put(className, count);
                    continue;
                }
                // Names of the same class are joined with commas in entry order, so a followed by
                // b gives "a,b".
                StringBuilder value = nameMap.get(className);                
                if (null == value) {
                    value = new StringBuilder(null == nameOfDeploying ? "" : nameOfDeploying);
                }
                else {
                    value.append(",");
                    value.append(null == nameOfDeploying ? "" : nameOfDeploying);
                }
                nameMap.put(className, value);
            }

            // Both maps are TreeMaps keyed by simple class name, so lines come out sorted by class
            // name, with every named group before every counted group. One class can appear in
            // both groups when some of its entries had names and others did not.
            if (nameMap.size() + countMap.size() > 0) {
                description = new String[nameMap.size() + countMap.size()];
                int idx = 0;
                for (Iterator<Map.Entry<String, StringBuilder>> it = nameMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, StringBuilder> entry = it.next();
                    description[idx++] = String.format("%s: %s", entry.getKey(), entry.getValue());
                }

                for (Iterator<Map.Entry<String, Integer>> it = countMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Integer> entry = it.next();
                    description[idx++] = String.format("%s: Number of objects updated:%d", entry.getKey(), entry.getValue());
                }
            } else {
                // Reached when every entry was filtered out or skipped.
                description = new String[1];
                description[0] = "No objects";
            }
        }
        else {
            // A full deployment gets this fixed description without inspecting any entries.
            description = new String[1];
            description[0] = "All objects";
        }

        deploymentStatus.setDescription(description);

        // Any exception during the update rolls the transaction back and is rethrown, so the
        // failure reaches the caller instead of leaving the transaction open.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            logger.info("Updating deployment status:" + deploymentStatus.getDeploymentId() + " " +
                    deploymentStatus.getState());
            deploymentRepository.updateDeploymentStatus(deploymentStatus);
            txManager.commit(txStatus);
        }
        catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
    }

    /**
     * Falls back to getName when the class has no table entry.
     */
    private String getNameMethod(Class cls) {
        String methodName = getObj2NameMethodMap(cls);
        return null != methodName ? methodName : "getName";
    }

    public String getObj2NameMethodMap(Class cls) {
        return obj2NameMethodMap.get(cls);
    }
}
