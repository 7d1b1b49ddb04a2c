/*
 * Builds a flat schema from metric data by treating each dotted uuid as a path in a tree. Each
 * uuid becomes a leaf node marked as holding a value. That leaf is then expanded into a chain of
 * ancestor nodes, one per dotted prefix, each linked to its parent by name. The chains from all
 * metrics are joined and repeats are dropped.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class HpmConverters {
    interface Converter<T, S> {
        S convert(T from);
    }

    static class MetricSchemaConverter implements Converter<List<DeviceMetricData>, List<DeviceMetricNode>> {

        private static final String PARENT_NODE_NAME_REGEX = ".+(?=\\.)";
        private static final Pattern PARENT_NODE_NAME_PATTERN = Pattern.compile(PARENT_NODE_NAME_REGEX);

        @Override
        public List<DeviceMetricNode> convert(List<DeviceMetricData> deviceMetricDataList) {

            // To collapse ancestor prefixes repeated across metrics, distinct relies on
            // DeviceMetricNode.equals. It keeps the first occurrence and preserves encounter
            // order.
            return deviceMetricDataList.stream().
                    map(this::toDeviceMetricNode).
                    map(this::slitDeviceMetricNode).
                    flatMap(Collection::stream).
                    distinct().
                    collect(Collectors.toList());
        }

        private DeviceMetricNode toDeviceMetricNode(DeviceMetricData deviceMetricData) {
            DeviceMetricNode deviceMetricNode = createDeviceMetricNode(deviceMetricData.getUuid());
            // Only leaves built from real metric uuids are flagged. Ancestors made by
            // createDeviceMetricNode are left unset.
            deviceMetricNode.setContainsValue(true);
            return deviceMetricNode;
        }

        private List<DeviceMetricNode> slitDeviceMetricNode(DeviceMetricNode deviceMetricNode) {
            Deque<DeviceMetricNode> deviceMetricNodes
                    = slitDeviceMetricNodeRecursive(new LinkedList<>(Collections.singletonList(deviceMetricNode)));
            return new ArrayList<>(deviceMetricNodes);
        }

        private Deque<DeviceMetricNode> slitDeviceMetricNodeRecursive(Deque<DeviceMetricNode> deviceMetricNodeList) {
            // Always works on the front of the deque, the shallowest node so far. That node gets
            // its parent name, and the new parent is pushed in front. For "cpu.core.usage",
            // [cpu.core.usage] becomes [cpu.core, cpu.core.usage], then [cpu, cpu.core,
            // cpu.core.usage]. "cpu" has no dot, so recursion stops with the root first and no
            // parent set on it. Recursion depth equals the number of dots.
            DeviceMetricNode deviceMetricNode = deviceMetricNodeList.getFirst();
            String parentName = getParentNodeName(deviceMetricNode.getName());
            if (Objects.nonNull(parentName)) {
                deviceMetricNode.setParent(parentName);
                deviceMetricNodeList.addFirst(createDeviceMetricNode(parentName));
                return slitDeviceMetricNodeRecursive(deviceMetricNodeList);
            }

            return deviceMetricNodeList;
        }

        private DeviceMetricNode createDeviceMetricNode(String nodeName) {
            DeviceMetricNode deviceMetricNode = new DeviceMetricNode();
            deviceMetricNode.setName(nodeName);
            // Name and uuid hold the same dotted path, so a parent reference by name also
            // identifies the parent node.
            deviceMetricNode.setUuid(nodeName);
            return deviceMetricNode;
        }

        // The parent is everything before the last dot.
        private String getParentNodeName(String metricName) {
            // The greedy .+ with a dot lookahead finds the longest prefix before a dot, so "a.b.c"
            // yields "a.b". With no dot, or only a leading dot as in ".x", find fails and the null
            // result ends the recursion.
            Matcher matcher = PARENT_NODE_NAME_PATTERN.matcher(metricName);
            return matcher.find() ? matcher.group() : null;
        }
    }
}
