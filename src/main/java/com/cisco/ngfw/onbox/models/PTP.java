/*
 * Models a PTP configuration entity: a domain number limited to the range 0 to 255, a clock mode,
 * and a sorted set of physical interfaces. PTPValidator checks that set for blank names and
 * passive mode.
 */
package com.cisco.ngfw.onbox.models;

import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.validator.constraints.Range;

public class PTP extends ConfigEntity {
    private static final long MIN_DOMAIN_NUMBER = 0;
    private static final long MAX_DOMAIN_NUMBER = 255;

    /**
     * Bean Validation rejects values outside the range and fills in min and max. For example, 256
     * reports the not-in-range key with 0 and 255.
     */
    @Range(min = MIN_DOMAIN_NUMBER, max = MAX_DOMAIN_NUMBER, message = "VAL.notInRange|{min}|{max}")
    private int domainNumber = 0;

    private ClockMode clockMode = ClockMode.ENDTOENDTRANSPARENT;

    /**
     * The TreeSet orders interfaces by their natural ordering, so added elements must be
     * Comparable. The setter replaces the whole set reference.
     */
    private SortedSet<PhysicalInterface> interfaces = new TreeSet<>();

    public int getDomainNumber() {
        return domainNumber;
    }

    public void setDomainNumber(int domainNumber) {
        this.domainNumber = domainNumber;
    }

    public ClockMode getClockMode() {
        return clockMode;
    }

    public void setClockMode(ClockMode clockMode) {
        this.clockMode = clockMode;
    }

    public SortedSet<PhysicalInterface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(SortedSet<PhysicalInterface> interfaces) {
        this.interfaces = interfaces;
    }
}
