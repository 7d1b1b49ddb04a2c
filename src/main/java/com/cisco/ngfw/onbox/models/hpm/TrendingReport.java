/*
 * A generic container for one trend: T fixes the item class, and items and metadata both keep
 * insertion order. The report is found again by the id passed to setId, which becomes its uuid.
 */
package com.cisco.ngfw.onbox.models.hpm;

import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A health trend of the device (CPU, memory, throughput...): its id, name and title, the items in
 * time order and metadata such as the attributes of the items.
 *
 * @param <T> the item type
 */
public class TrendingReport<T extends ReportItem> extends OperationalEntity {

    private String name;

    private String title;

    /**
     * A LinkedHashSet, so items come out in the order they were added and an item equal to one
     * already present is dropped; callers must add the oldest item first to get time order.
     */
    private LinkedHashSet<T> items = new LinkedHashSet<>();

    private Map<String, Object> metadata = new LinkedHashMap<>();

    /**
     * The id of a report is its uuid ("cpu", "memory"...), by which the report is read back.
     */
    public void setId(String id) {
        setUuid(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LinkedHashSet<T> getItems() {
        return items;
    }

    public void setItems(LinkedHashSet<T> items) {
        this.items = items;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
