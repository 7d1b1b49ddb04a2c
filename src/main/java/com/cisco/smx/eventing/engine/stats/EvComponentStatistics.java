/*
 * Holds per-component event counters (in, out, dropped, high priority) and a lag percentage, and
 * each counter can be added to or overwritten through the shared Op selector. Reset zeroes every
 * field and refreshes the base timestamp, and the display string shows all five values through the
 * inherited locale-aware formatter.
 */
package com.cisco.smx.eventing.engine.stats;

public class EvComponentStatistics extends EvStatistics {

    private long eventCountIn;

    private long eventCountOut;

    private long eventDropCount;

    private long eventHighPriority;

    private int lagPercentage;

    public EvComponentStatistics() {
        this(0, 0, 0, 0, 0);
    }

    public EvComponentStatistics(long eventCountIn, long eventCountOut, long eventDropCount, long eventHighPriority, int lagPercentage) {
        this.eventCountIn = eventCountIn;
        this.eventCountOut = eventCountOut;
        this.eventDropCount = eventDropCount;
        this.eventHighPriority = eventHighPriority;
        this.lagPercentage = lagPercentage;
    }

    public final long getEventCountIn() {
        return eventCountIn;
    }

    public final void setEventCountIn(Op op, long eventCountIn) {

        // ADD accumulates, so ADD 3 then ADD 4 from zero gives 7; SET, and anything reaching
        // default, overwrites. A null op throws NullPointerException in the switch. The other
        // counter setters below follow the same pattern.
        switch (op) {
            case ADD:
                this.eventCountIn += eventCountIn;
                break;

            case SET:
            default:
                this.eventCountIn = eventCountIn;
                break;
        }
    }

    public final long getEventCountOut() {
        return eventCountOut;
    }

    public final void setEventCountOut(Op op, long eventCountOut) {

        switch (op) {
            case ADD:
                this.eventCountOut += eventCountOut;
                break;

            case SET:
            default:
                this.eventCountOut = eventCountOut;
                break;
        }
    }

    public final long getEventDropCount() {
        return eventDropCount;
    }

    public final void setEventDropCount(Op op, long eventDropCount) {

        switch (op) {
            case ADD:
                this.eventDropCount += eventDropCount;
                break;

            case SET:
            default:
                this.eventDropCount = eventDropCount;
                break;
        }
    }

    public final long getEventHighPriority() {
        return eventHighPriority;
    }

    public final void setEventHighPriority(Op op, long eventHighPriority) {
        switch (op) {
            case ADD:
                this.eventHighPriority += eventHighPriority;
                break;

            case SET:
            default:
                this.eventHighPriority = eventHighPriority;
                break;
        }
    }

    public final void setLagPercentage(int lagPercentage) {
        // Zero and negative inputs become 0 and no upper bound is applied, so -5 stores 0 and 120
        // stores 120.
        if (lagPercentage > 0) {
            this.lagPercentage = lagPercentage;
        } else {
            this.lagPercentage = 0;
        }
    }

    public final int getLagPercentage() {
        return this.lagPercentage;
    }

    public void resetStats() {
        // Calling the base first refreshes the last-update time before the counters are cleared.
        super.resetStats();
        eventCountIn = 0;
        eventCountOut = 0;
        eventDropCount = 0;
        eventHighPriority = 0;
        lagPercentage = 0;
    }

    public String getDisplayString() {
        // Each field begins with a space so the result can follow other statistics directly; with
        // a US-style default locale, 1234567 incoming events appear as evIn=1,234,567.
        StringBuilder sb = new StringBuilder("");
        sb.append(" evIn=").append(nf.format(eventCountIn));
        sb.append(" evOut=").append(nf.format(eventCountOut));
        sb.append(" evDrp=").append(nf.format(eventDropCount));
        sb.append(" evHi=").append(nf.format(eventHighPriority));
        sb.append(" lag=").append(nf.format(lagPercentage));

        return sb.toString();
    }
}
