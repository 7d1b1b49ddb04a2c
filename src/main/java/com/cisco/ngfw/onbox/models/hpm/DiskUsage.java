/*
 * Three boxed Long sizes that stay null until set, so readers must handle missing values; nothing
 * in the class ties used and free to total.
 */
package com.cisco.ngfw.onbox.models.hpm;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * Disk usage of the device: total, used and free space.
 */
public class DiskUsage extends OperationalEntity {

    private Long total;

    private Long used;

    private Long free;

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }

    public Long getFree() {
        return free;
    }

    public void setFree(Long free) {
        this.free = free;
    }
}
